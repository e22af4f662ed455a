/*
 * End-to-end tests of the theme screens: each picks a colour, an image or a change mode, then
 * checks both what AppPrefs stores and what the next screen draws. Reload stores the choice, sets
 * an alarm that starts MainActivityNew and calls System.exit(0); NoExitTestRunner records the code
 * in exits instead of ending the JVM. Glide decodes backgrounds off the main thread, so waitFor
 * idles the main looper and polls, while ShadowBlur records the blur radius. The prefs, exits and
 * radius are static and are reset before each test. The timer tests move Robolectric's clock by
 * idling the main looper for hours or minutes.
 */
package com.ixvodex.media.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.ixvodex.media.NoExitTestRunner;
import com.ixvodex.media.app.App;
import com.ixvodex.media.view.SelectThemeView;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.Supplier;

import app.dialog.AppPrefs;

/**
 * The theme screens from the drawer's theme item. Saving ends the process with System.exit(0)
 * after setting an alarm that starts MainActivityNew again; the runner keeps that call from ending
 * the JVM in the classes instrumented here (App too, so that its clock is Robolectric's).
 */
@RunWith(NoExitTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = {"com.ixvodex.media.activity.Theme", "com.ixvodex.media.app.App"},
        shadows = ThemeTest.ShadowBlur.class)
public class ThemeTest {
    /** Robolectric's RenderScript runs no kernels: the blur script keeps the radius it gets. */
    @Implements(ScriptIntrinsicBlur.class)
    public static class ShadowBlur {
        /**
         * Static, so every blur script in the process writes here; setUp zeroes it so a radius
         * from an earlier test cannot satisfy a check.
         */
        static float radius;

        @Implementation
        protected void setRadius(float radius) {
            // Only the radius is recorded; the other methods of the script keep their Robolectric
            // behaviour.
            ShadowBlur.radius = radius;
        }
    }

    private final AppPrefs prefs = AppPrefs.getInstance2();
    private App app;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        // The preferences handle is static and outlives the application of a former test.
        prefs.clear();
        // Exit codes of an earlier test would otherwise make exits.get(0) read the wrong exit.
        NoExitTestRunner.exits.clear();
        ShadowBlur.radius = 0;
    }

    @After
    public void tearDown() {
        // Glide.tearDown drops the Glide singleton, so the next test's application does not reuse
        // this one's.
        Glide.tearDown();
    }

    @Test
    public void aChosenColourIsStoredAndTheRestartedAppDrawsIt() {
        MainActivityNew start = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        start.findViewById(R.id.view_slide_menu_theme).performClick();
        // The drawer click only records the intent; each screen along the way is built from the
        // intent its predecessor started.
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(ThemeSettingsActivity.class.getName(), opened.getComponent().getClassName());
        ThemeSettingsActivity settings = Robolectric.buildActivity(ThemeSettingsActivity.class, opened).setup().get();
        settings.findViewById(R.id.activity_theme_settings_rlColor).performClick();
        ThemeColorActivity color = Robolectric.buildActivity(ThemeColorActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ViewPager pager = color.findViewById(R.id.activity_theme_color_vp);
        // The pager adds the page of the stored colour (0), then the next one.
        SelectThemeView first = (SelectThemeView) pager.getChildAt(0);
        SelectThemeView second = (SelectThemeView) pager.getChildAt(1);
        // setUp cleared the prefs, so the stored colour is the default one and its page, the
        // first, carries the check mark.
        assertEquals(View.VISIBLE, first.getIvCb().getVisibility());
        // The sixth swatch of the second page is colour 17.
        second.findViewById(R.id.view_select_theme_select_5).performClick();
        // Selecting on another page removes the mark from the first page, so only one colour is
        // marked across the pages.
        assertEquals(View.GONE, first.getIvCb().getVisibility());
        color.findViewById(R.id.activity_theme_color_actionbar_tvSet).performClick();
        // Set alone does not store the colour; reload stores style and position and starts the
        // countdown to the exit.
        color.findViewById(R.id.activity_theme_color_cvReload).performClick();
        assertEquals(AppPrefs.ThemeStyle.COLOR, prefs.getThemeStyle());
        assertEquals(17, prefs.getThemePosition());

        // Nothing after 999 ms and exit code 0 after 1000 ms: the exit comes exactly one second
        // after reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(NoExitTestRunner.exits.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(0, (int) NoExitTestRunner.exits.get(0));
        // The alarm's operation is a PendingIntent; its saved intent is the one that brings the
        // app back.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivityNew.class.getName(), restart.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivityNew.class, restart).setup().get();
        // Different drawable instances are compared by their gradient colours: the restarted
        // window uses the same colours as gradient 17.
        assertArrayEquals(colors(main.getDrawable(R.drawable.background_gradient_17)), colors(main.getWindow().getDecorView().getBackground()));
    }

    @Test
    public void aGalleryImageIsStoredAndDrawnWithTheChosenBlur() throws Exception {
        ThemeImageActivity screen = openThemeImage();
        RecyclerView tiles = screen.findViewById(R.id.activity_theme_image_rcView);
        tiles.getChildAt(0).performClick();
        // The pick intent comes wrapped in a chooser; the real request is its EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The gallery hands back a 120x60 picture.
        Uri picked = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/7");
        // Width and height are what the blur check below divides.
        byte[] png = png(120, 60, 0xFF00FF00);
        // The supplier hands out a fresh stream each time the uri is opened, so the app can read
        // it more than once.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
        // Sends the chooser's result back to the screen, as the gallery would.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        File saved = new File(screen.getFilesDir(), "img");
        // The copy into files/img happens asynchronously; the wait ends once the folder holds
        // exactly one file.
        waitFor(() -> saved.list() != null && saved.list().length == 1 ? true : null);

        ((SeekBar) screen.findViewById(R.id.activity_theme_image_llBlur_sb)).setProgress(10);
        ((SeekBar) screen.findViewById(R.id.activity_theme_image_llOverlay_sb)).setProgress(40);
        screen.findViewById(R.id.activity_theme_image_actionbar_tvDone).performClick();
        screen.findViewById(R.id.activity_theme_image_cvReload).performClick();
        // The image screen exits within 400 ms of reload; nothing in this test waits a full
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, (int) NoExitTestRunner.exits.get(0));
        assertEquals(AppPrefs.ThemeStyle.IMAGE, prefs.getThemeStyle());
        // The stored path is the app's own copy in files/img, not the content uri that the gallery
        // returned.
        assertEquals(saved.listFiles()[0].getPath(), prefs.getCustomThemePath());
        assertEquals(10, prefs.getThemeImageBlur());

        // BlurTransformation samples by 6 before it blurs; a black layer darkens it by 40%.
        Activity next = Robolectric.buildActivity(ThemeSettingsActivity.class).setup().get();
        Bitmap drawn = drawnPicture(next, null);
        // Sampling by 6 turns 120x60 into 20x10, and the shadow shows that radius 10 reached the
        // blur.
        assertEquals(20, drawn.getWidth());
        assertEquals(10, drawn.getHeight());
        assertEquals(10f, ShadowBlur.radius, 0);
        // Overlay progress 40 shows as alpha 0.4 on the content's first child.
        assertEquals(0.4f, ((ViewGroup) next.findViewById(android.R.id.content)).getChildAt(0).getAlpha(), 0.001f);
    }

    @Test
    public void aBundledBackgroundIsStoredAndMarkedWhenTheScreenOpensAgain() throws Exception {
        ThemeImageActivity screen = openThemeImage();
        RecyclerView tiles = screen.findViewById(R.id.activity_theme_image_rcView);
        // Tile 0 opens the gallery; tile 2 is the bundled background bg_2.jpg.
        tiles.getChildAt(2).performClick();
        screen.findViewById(R.id.activity_theme_image_actionbar_tvDone).performClick();
        screen.findViewById(R.id.activity_theme_image_cvReload).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(prefs.getNormalThemePath().endsWith("/source/bg/bg_2.jpg"));
        // Choosing a bundled background empties the custom path, and the empty string means no
        // gallery image.
        assertEquals("", prefs.getCustomThemePath());

        // Unblurred: the 108x192 picture itself.
        Bitmap drawn = drawnPicture(Robolectric.buildActivity(ThemeSettingsActivity.class).setup().get(), null);
        assertEquals(108, drawn.getWidth());
        RecyclerView again = openThemeImage().findViewById(R.id.activity_theme_image_rcView);
        // Tile 0, the gallery tile, is skipped; of the rest, only tile 2, the stored one, has a
        // check drawable.
        for (int i = 1; i < again.getChildCount(); i++) {
            Drawable check = ((ImageView) again.getChildAt(i).findViewById(R.id.activity_theme_image_item_ivCenter)).getDrawable();
            assertEquals("tile " + i, i == 2, check != null);
        }
    }

    @Test
    public void dailyModeChangesTheBackgroundOnceTheDateChangesAndNotBefore() throws Exception {
        // A gallery image is the current background, so each change shows up as the custom path
        // becoming empty.
        String gallery = galleryImage();
        Calendar morning = Calendar.getInstance();
        morning.set(2030, Calendar.JUNE, 1, 10, 0, 0);
        // The clock starts at 10:00; the mode stores that day's date, as yyyy-MM-dd, when it is
        // chosen.
        SystemClock.setCurrentTimeMillis(morning.getTimeInMillis());
        ThemeSettingsActivity settings = Robolectric.buildActivity(ThemeSettingsActivity.class).setup().get();
        settings.findViewById(R.id.activity_theme_settings_change_cbDaily).performClick();
        assertEquals(AppPrefs.ThemeMode.DAILY, prefs.getThemeMode());
        assertEquals("2030-06-01", prefs.getDailyThemeDate());

        // App.onCreate runs setUpTimerChangeTheme at every start. Late the same day: no change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(13));
        // 10:00 plus 13 hours is 23:00 on the same day, so the date matches and the gallery image
        // stays.
        app.setUpTimerChangeTheme();
        assertEquals(gallery, prefs.getCustomThemePath());

        // After midnight: one of the bundled backgrounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        app.setUpTimerChangeTheme();
        assertEquals("", prefs.getCustomThemePath());
        // Two more hours reach 01:00 the next day: a bundled background numbered 1 to 5 replaces
        // the gallery image.
        assertTrue(prefs.getNormalThemePath().matches(".*/source/bg/bg_[1-5]\\.jpg"));
        // The stored date moves on to the new day, so further starts on that day change nothing.
        assertEquals("2030-06-02", prefs.getDailyThemeDate());
    }

    @Test
    public void aCustomIntervalChangesTheBackgroundOfAnOpenScreenUntilAnotherModeIsChosen() throws Exception {
        String gallery = galleryImage();
        ThemeSettingsActivity settings = Robolectric.buildActivity(ThemeSettingsActivity.class).setup().get();
        CheckBox custom = settings.findViewById(R.id.activity_theme_settings_change_cbCustom);
        custom.performClick();
        // The dialog's root view is reached through its OK button, because the shadow gives the
        // dialog and not its view.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_alarm_custom_tvOk).getRootView();
        ((NumberPicker) dialog.findViewById(R.id.dialog_alarm_custom_numberPickerH)).setValue(1);
        ((NumberPicker) dialog.findViewById(R.id.dialog_alarm_custom_numberPickerM)).setValue(30);
        dialog.findViewById(R.id.dialog_alarm_custom_tvOk).performClick();
        assertTrue(custom.isChecked());
        // One hour and thirty minutes are stored as 90 minutes.
        assertEquals(90, prefs.getThemeMode().getMinutes());
        // Width 60 is the 60x40 gallery image, drawn unblurred.
        assertEquals(60, drawnPicture(settings, null).getWidth());
        // Kept so that drawnPicture can wait for a background that differs from this one.
        Drawable shown = settings.getWindow().getDecorView().getBackground();

        // Nothing changes at 89 minutes; at 90 the timer replaces the gallery image while the
        // screen is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(89));
        assertEquals(gallery, prefs.getCustomThemePath());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("", prefs.getCustomThemePath());
        // The open screen is told and draws a bundled background (108x192).
        assertEquals(108, drawnPicture(settings, shown).getWidth());

        // Choosing no change stops the timer. The gallery path is put back, and two more intervals
        // (180 minutes) leave it alone.
        settings.findViewById(R.id.activity_theme_settings_change_cbNo).performClick();
        prefs.setCustomThemePath(gallery);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(180));
        assertEquals(gallery, prefs.getCustomThemePath());
    }

    // Opens the image screen by the settings row, building each activity from the intent that the
    // one before started.
    private ThemeImageActivity openThemeImage() {
        ThemeSettingsActivity settings = Robolectric.buildActivity(ThemeSettingsActivity.class).setup().get();
        settings.findViewById(R.id.activity_theme_settings_rlImage).performClick();
        return Robolectric.buildActivity(ThemeImageActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    /** An image background chosen earlier from the gallery (60x40), unblurred. */
    private String galleryImage() throws Exception {
        File file = new File(app.getFilesDir(), "img/gallery.png");
        Files.write(file.toPath(), png(60, 40, 0xFFFF0000));
        prefs.setThemeStyle(AppPrefs.ThemeStyle.IMAGE);
        prefs.setCustomThemePath(file.getPath());
        return file.getPath();
    }

    private static byte[] png(int width, int height, int color) {
        // An ARGB_8888 bitmap filled with one colour and saved as PNG, so every decoded pixel is
        // that colour.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    /** The window's picture, once Glide has put one there other than {@code before}. */
    private static Bitmap drawnPicture(Activity activity, Drawable before) throws Exception {
        return waitFor(() -> {
            Drawable drawn = activity.getWindow().getDecorView().getBackground();
            // Identity with before rules out the old background; a null return makes waitFor try
            // again.
            return drawn instanceof BitmapDrawable && drawn != before ? ((BitmapDrawable) drawn).getBitmap() : null;
        });
    }

    private static <T> T waitFor(Supplier<T> value) throws Exception {
        // Up to 1000 rounds with a 10 ms sleep, about 10 seconds. Each round idles the main
        // looper, so callbacks posted from Glide's threads run.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private static int[] colors(Drawable drawable) {
        // Throws ClassCastException if the background is not a GradientDrawable, which also fails
        // the comparison.
        return ((GradientDrawable) drawable).getColors();
    }
}
