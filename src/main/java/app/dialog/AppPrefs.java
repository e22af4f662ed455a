/*
 * Typed preferences built on Settings' string-keyed put and get, reached through one lazily
 * created shared instance. Each getter supplies its own default, such as 16 for lyric text size
 * and 4 for the last timer pick. Thumbnail numbers are assigned at random on first read and then
 * stored per album key or per audio id. The theme mode is stored by ordinal, with a separate
 * minutes value kept for the custom mode.
 */
package app.dialog;

import app.util.ScreenUtils;

import com.alnolor.base.model.Settings;

import java.io.File;
import java.util.Random;

public class AppPrefs extends Settings {

    /**
     * Enum constants are single shared objects, so minutes set on CUSTOM are seen by every holder
     * of it until they are set again.
     */
    public enum ThemeMode {
        NO, DAILY, CUSTOM;

        private int minutes = 0;

        /**
         * Whole hours of the stored minutes; 150 minutes gives 2 here and 30 from
         * getMinutesOfHour.
         */
        public int getHours() {
            return this.minutes / 60;
        }

        public int getMinutes() {
            return this.minutes;
        }

        public int getMinutesOfHour() {
            return this.minutes % 60;
        }

        public void setMinutes(int minutes) {
            this.minutes = minutes;
        }
    }

    public enum ThemeStyle {
        COLOR, IMAGE
    }

    private static AppPrefs instance;

    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static AppPrefs getInstance2() {
        if (instance == null) {
            instance = new AppPrefs();
        }
        return instance;
    }

    public void setThemeImageOverlay(int alpha) {
        put("pref_key_theme_image_overlay", alpha);
    }

    /**
     * Draws numbers 1 to 60 until the matching bundled file exists, then stores that number under
     * the album key; it returns only once such a file is found.
     */
    public void randomAlbumThumbnail(String key) {
        Random random = new Random();
        int id = random.nextInt(60) + 1;

        File file = new File(ScreenUtils.getAppContext().getFilesDir().getPath()
                + "/source/thumbnail" + "/album_thumbnail_" + id + ".jpg");
        while (!file.exists()) {
            id = random.nextInt(60) + 1;

            file = new File(ScreenUtils.getAppContext().getFilesDir().getPath()
                    + "/source/thumbnail" + "/album_thumbnail_" + id + ".jpg");
        }

        put("pref_key_thumbnail_album" + "_" + key, id);
    }

    /**
     * Same draw as randomAlbumThumbnail over the same album_thumbnail_ files, stored under the
     * audio id instead.
     */
    public void randomAudioThumbnail(long id) {
        Random random = new Random();
        int number = random.nextInt(60) + 1;

        File file = new File(ScreenUtils.getAppContext().getFilesDir().getPath()
                + "/source/thumbnail" + "/album_thumbnail_" + number + ".jpg");
        while (!file.exists()) {
            number = random.nextInt(60) + 1;

            file = new File(ScreenUtils.getAppContext().getFilesDir().getPath()
                    + "/source/thumbnail" + "/album_thumbnail_" + number + ".jpg");
        }

        put("pref_key_thumbnail_audio_data" + "_" + id, number);
    }

    /**
     * Records the current time only when no time is stored yet, so later calls keep the first
     * value.
     */
    public void initRateDialogTime() {
        long time = getTimeDialogRate();
        if (time != 0) {
            return;
        }

        time = System.currentTimeMillis();
        put("pref_key_time_dialog_rate", time);
    }

    public void saveRateDialogTime(boolean showMaxTime) {
        long time = System.currentTimeMillis();
        put("pref_key_time_dialog_rate", time);
    }

    public void setTimerTurnOff(boolean turnOff) {
        put("pref_key_timer_turn_off", turnOff);
    }

    public void setTimerTurnOffTime(long time) {
        put("pref_key_timer_turn_off_time", time);
    }

    public void setLoopTypeVideoPlayer(int loopType) {
        put("pref_key_type_loop_video_player", loopType);
    }

    public int getRateApp() {
        return get("pref_key_rate_app", 0);
    }

    public int getSort() {
        return get("pref_key_sort", 0);
    }

    public int getLyricTextSize() {
        return get("pref_key_text_size_lyric_panel", 16);
    }

    public String getCustomThemePath() {
        return get("pref_key_theme_image_custom_path", "");
    }

    public void setCustomThemePath(String path) {
        put("pref_key_theme_image_custom_path", path);
    }

    public String getNormalThemePath() {
        return get("pref_key_theme_image_normal_path", "");
    }

    public void setNormalThemePath(String path) {
        put("pref_key_theme_image_normal_path", path);
    }

    /**
     * No bound is applied; starting from the default of 16, one call stores 15.
     */
    public void decreaseLyricTextSize() {
        int textSize = getLyricTextSize();
        put("pref_key_text_size_lyric_panel", textSize - 1);
    }

    public ThemeMode getThemeMode() {
        // Any ordinal other than 0, 1 or 2 leaves the result at NO.
        int ordinal = get("pref_key_change_theme", ThemeMode.NO.ordinal());
        ThemeMode temp = ThemeMode.NO;
        switch (ordinal) {
            case 0:
                temp = ThemeMode.NO;
                break;
            case 1:
                temp = ThemeMode.DAILY;
                break;
            case 2:
                temp = ThemeMode.CUSTOM;
                // Only CUSTOM carries minutes, which are read from their own key with a default of
                // 60.
                int minute = get("pref_key_change_theme_custom_time", 60);
                temp.setMinutes(minute);
                break;
        }
        return temp;
    }

    public int getThemePosition() {
        return get("pref_key_position_theme", 0);
    }

    public ThemeStyle getThemeStyle() {
        // Any stored value other than COLOR's ordinal reads back as IMAGE.
        return get("pref_key_style_theme", ThemeStyle.COLOR.ordinal()) == ThemeStyle.COLOR.ordinal() ? ThemeStyle.COLOR : ThemeStyle.IMAGE;
    }

    public String getDailyThemeDate() {
        return get("pref_key_change_theme_daily_date", "");
    }

    public int getThemeImageBlur() {
        int blur = get("pref_key_theme_image_blur", 0);
        // Values above 25 are capped, so a stored 40 returns 25.
        if (blur > 25) blur = 25;

        return blur;
    }

    public int getThemeImageOverlay() {
        int alpha = get("pref_key_theme_image_overlay", 0);
        return alpha;
    }

    public int getAlbumThumbnail(String id) {
        // Zero marks an unassigned key, since assigned numbers run from 1 to 60; the first read
        // assigns a number and the second get returns it.
        if (get("pref_key_thumbnail_album" + "_" + id, 0) == 0) {
            randomAlbumThumbnail(id);
        }
        return get("pref_key_thumbnail_album" + "_" + id, 0);
    }

    public int getAudioThumbnail(long id) {
        // Same lazy assignment as getAlbumThumbnail, done per audio id.
        if (get("pref_key_thumbnail_audio_data" + "_" + id, 0) == 0) {
            randomAudioThumbnail(id);
        }
        return get("pref_key_thumbnail_audio_data" + "_" + id, 0);
    }

    public long getTimeDialogRate() {
        // Zero means no time has been recorded yet, which initRateDialogTime relies on.
        return get("pref_key_time_dialog_rate", (long) 0);
    }

    public long getTimerTurnOffTime() {
        return get("pref_key_timer_turn_off_time", (long) 0);
    }

    public int getLoopTypeVideoPlayer() {
        return get("pref_key_type_loop_video_player", 0);
    }

    public void increaseLyricTextSize() {
        int textSize = getLyricTextSize();
        put("pref_key_text_size_lyric_panel", textSize + 1);
    }

    public boolean isTimerLastOne() {
        // Defaults to true when the value was never set.
        return get("pref_key_timer_last_one", true);
    }

    public boolean isTimerTurnOff() {
        return get("pref_key_timer_turn_off", false);
    }

    public int getTimerPositionLastPick() {
        return get("pref_key_timer_position_last_pick", 4);
    }

    public void setChangeTheme(ThemeMode changeTheme) {
        put("pref_key_change_theme", changeTheme.ordinal());
        // Minutes are written only for CUSTOM, matching getThemeMode, which reads them only for
        // that mode.
        if (changeTheme == ThemeMode.CUSTOM) {
            put("pref_key_change_theme_custom_time", changeTheme.getMinutes());
        }
    }

    public void setTimerLastOne(boolean lastOne) {
        put("pref_key_timer_last_one", lastOne);
    }

    public void setTimerPositionLastPick(int position) {
        put("pref_key_timer_position_last_pick", position);
    }

    public void setThemePosition(int position) {
        put("pref_key_position_theme", position);
    }

    public void setRateApp(int rate) {
        put("pref_key_rate_app", rate);
    }

    public void setSort(int position) {
        put("pref_key_sort", position);
    }

    public void setThemeStyle(ThemeStyle themeStyle) {
        // Styles and modes are stored as ordinals, so reordering either enum would change how
        // saved values read back.
        put("pref_key_style_theme", themeStyle.ordinal());
    }

    public void setDailyThemeDate(String date) {
        put("pref_key_change_theme_daily_date", date);
    }

    public void setThemeImageBlur(int themeImageBlur) {
        put("pref_key_theme_image_blur", themeImageBlur);
    }
}
