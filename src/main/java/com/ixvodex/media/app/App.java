/*
 * Application object that prepares local storage, the Room database and saved settings, runs the
 * theme-change and auto-stop timers on one main-looper Handler, and connects to the playback
 * service. onCreate stores the instance for getApp, copies bundled images into files storage,
 * loads settings, presets and playlists, registers local receivers that keep currentAudio and the
 * widgets in step with the service, and starts the library load only when four permissions are
 * granted. initService is where two asynchronous events meet, the service binding and the library
 * load. It runs from onServiceConnected and again from the load's callback, and returns early
 * until settings exist and the load has ended. Once both are ready it applies audio settings,
 * restores the last queue and runs any action queued by setPendingAction.
 */
package com.ixvodex.media.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.BaseApplication;
import app.util.ScreenUtils;
import app.util.Logger;
import app.text.StringUtils;
import app.playlist.Song;
import app.dialog.AppPrefs;
import app.concurrent.ArtworkInfo;
import app.concurrent.ImageUtils;

import com.alnolor.base.model.BaseConfig;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.receiver.BroadcastReceiverAlarm;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.OverlayService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.DataHolderNewListener;
import com.ixvodex.media.setting.model.AppDatabase;
import com.ixvodex.media.setting.model.AppSettings;
import com.ixvodex.media.setting.model.EqualizerPreset;
import com.ixvodex.media.setting.model.Favorite;
import com.ixvodex.media.setting.model.Playlist;
import com.ixvodex.media.widget.Widget41Provider;
import com.ixvodex.media.widget.Widget42Provider;
import com.ixvodex.media.widget.Widget44Provider;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class App extends BaseApplication implements ServiceConnection{

    /**
     * Song last known to be playing: set by the queue restore and refreshed from the service's
     * audio id on each meta-changed broadcast; it stays null until one of these runs.
     */
    public AudioData currentAudio = null;
    /**
     * Built in onCreate with main-thread queries allowed, so every DAO call made through it here
     * runs synchronously on the calling thread.
     */
    public AppDatabase database = null;

    /**
     * Action requested before the service was bound: 0 play, 1 previous, 2 next, 3 play at
     * pendingPosition, and -1 for none. It is consumed and reset by initService.
     */
    private int pendingAction = -1;
    /**
     * Queue index used only by action 3.
     */
    private int pendingPosition = -1;
    // True while the start's library load runs; the restore and the pending action wait for it.
    private boolean libraryLoading;

    /**
     * Assigned at the start of onCreate, so getApp returns null for any code that runs before
     * that.
     */
    private static App instance;
    public AppSettings settings;

    public static App getApp() {
        return instance;
    }

    /**
     * Applies saved audio settings to the connected service, restores the last queue if the
     * service holds nothing, refreshes the widgets and then runs the pending action. Each service
     * step has its own try block, so a failure in one does not stop the ones after it.
     */
    private void initService() {
        // Bails out while settings is still null, so a service connection that arrives before
        // onCreate has loaded settings restores nothing and skips the pending action. While the
        // library loads it waits: the load's end runs this again.
        if (settings == null || libraryLoading) return;

        // Sleep timer and timeout are written back to 120 whenever they hold anything else, so any
        // other saved value does not survive a connection.
        if (settings.sleepTimer != 120) settings.setSleepTimer(120);
        // Out-of-range values are reset: volume 15 becomes 0, while -10 through 10 are kept as
        // they are; fade duration on the next line follows the same rule.
        if (settings.volume > 10 || settings.volume < -10) settings.setVolume(0);
        if (settings.timeout != 120) settings.setTimeout(120);
        if (settings.fadeDuration > 10 || settings.fadeDuration < -10) settings.setFadeDuration(0);

        try {
            // The saved volume and fade levels are pushed to the service only when gridColumns is
            // 1; with no service yet, the exception is swallowed and nothing is applied.
            if (settings.gridColumns == 1) {
                PlayerManager.instance.getService().setVolumeLevel(120, settings.volume);
                PlayerManager.instance.getService().setFadeLevel(120, settings.fadeDuration);
            }
        } catch (Exception e) {
        }

        try {
            if (settings.shuffle) {
                // The preset is picked by lastPosition cast to int; an index outside the preset
                // list throws, which is logged below, and the bands are left as the service had
                // them.
                EqualizerPreset key = EqualizerPreset.getPresets(database.getEqPresetDao()).get((int) settings.lastPosition);
                PlayerManager.instance.getService().setEqualizerBands(key.eq60, key.eq150, key.eq400, key.eq1k, key.eq3k, key.eq8k, key.eq16k);
            } else {
                PlayerManager.instance.getService().setEqualizerBands(0, 0, 0, 0, 0, 0, 0);
            }
        } catch (Exception e) {
            Logger.error("error update EQ main: " + e.getMessage());
        }

        // Restore the last played queue when the service has nothing loaded
        try {
            // Restores only when the service reports no loaded audio (-1) and a song id was saved;
            // a song id no longer present in listMusicById skips the restore, although
            // currentAudio is still set to that null lookup.
            if (PlayerManager.instance.getService().getAudioId() == -1 && settings.lastAudioId != -1) {
                AudioData audioData = DataHolderNew.listMusicById.get(settings.lastAudioId);
                if (audioData != null) {
                    long[] listId = null;
                    // lastFolderId picks the source of the saved queue: 0 a favourite list or
                    // playlist, 1 a folder, 2 an artist, 3 an album, 4 the full sorted library.
                    // Any other value leaves listId null, which falls into the single-song branch
                    // below.
                    if (settings.lastFolderId == 0) {
                        // The "$$$" marker in folderPath selects the topRated list; any other path
                        // is read as a playlist id.
                        if (settings.folderPath.equals("$$$")) {
                            listId = new long[Favorite.topRated.size()];
                            for (int i = 0; i < Favorite.topRated.size(); i++) {
                                listId[i] = Favorite.topRated.get(i).getId();
                            }
                        }else {
                            for (Playlist playlist : Playlist.loadPlaylists(database.getFavoriteDao(), this)) {
                                // A folderPath that is not a number makes parseLong throw; the
                                // outer catch logs it and the whole restore, including
                                // currentAudio, is skipped.
                                if (playlist.getId() == Long.parseLong(settings.folderPath)) {
                                    listId = new long[playlist.getSongs().size()];
                                    for (int j = 0; j < listId.length; j++) {
                                        listId[j] = playlist.getSongs().get(j).getId();
                                    }
                                    break;
                                }
                            }
                        }

                    } else if (settings.lastFolderId == 1) {
                        // A folder key that is missing from the map leaves listId null, so only
                        // the saved song is queued; the artist and album branches behave the same
                        // way.
                        if (DataHolderNew.listMusicByFolder.get(settings.folderPath) != null) {
                            listId = new long[DataHolderNew.listMusicByFolder.get(settings.folderPath).size()];
                            for (int i = 0; i < listId.length; i++) {
                                listId[i] = DataHolderNew.listMusicByFolder.get(settings.folderPath).get(i).getId();
                            }
                        }
                    } else if (settings.lastFolderId == 2) {
                        if (DataHolderNew.listMusicByArtist.get(settings.folderPath) != null) {
                            listId = new long[DataHolderNew.listMusicByArtist.get(settings.folderPath).size()];
                            for (int i = 0; i < listId.length; i++) {
                                listId[i] = DataHolderNew.listMusicByArtist.get(settings.folderPath).get(i).getId();
                            }
                        }
                    } else if (settings.lastFolderId == 3) {
                        if (DataHolderNew.listMusicByAlbum.get(settings.folderPath) != null) {
                            listId = new long[DataHolderNew.listMusicByAlbum.get(settings.folderPath).size()];
                            for (int i = 0; i < listId.length; i++) {
                                listId[i] = DataHolderNew.listMusicByAlbum.get(settings.folderPath).get(i).getId();
                            }
                        }
                    }else if (settings.lastFolderId == 4) {
                        // No key check here: the whole sorted library becomes the queue, and when
                        // it is empty the single-song branch below is used.
                        listId = new long[DataHolderNew.listMusicAllSorted.size()];
                        for (int i = 0; i < listId.length; i++) {
                            listId[i] = DataHolderNew.listMusicAllSorted.get(i).getId();
                        }
                    }

                    // Locates the saved song in the rebuilt list. Example: folder list [7, 9, 12]
                    // with saved id 9 gives index 1, so the service enqueues the list starting at
                    // 9.
                    if (listId != null && listId.length > 0) {
                        int index = -1;
                        try {
                            for (int i = 0; i < listId.length; i++) {
                                if (listId[i] == audioData.getId()) {
                                    index = i;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                        }

                        // The saved song has left its list, for example id 5 with [7, 9, 12]:
                        // playback restarts at 7, and that id is saved as the last song.
                        if (index == -1) {
                            audioData = DataHolderNew.listMusicById.get(listId[0]);
                            // It starts from its beginning: the saved position was the missing song's.
                            settings.lastAlbumId = 0;
                            settings.setLastAudioId(audioData.getId());
                            PlayerManager.instance.getService().enqueue(listId, 0);
                        } else
                            PlayerManager.instance.getService().enqueue(listId, index);
                    } else {
                        // With no usable list, only the saved song is queued, and folderPath ""
                        // with lastFolderId -1 are stored, so the next restore also falls back to
                        // a single song.
                        listId = new long[]{audioData.getId()};
                        PlayerManager.instance.getService().enqueue(listId, 0);
                        settings.setFolderPath("");
                        settings.setLastFolderId(-1);
                    }
                }

                // Reached whenever the restore condition held, including when the lookup returned
                // null.
                currentAudio = audioData;
            }
        } catch (Exception exception) {
            Logger.error("initServiceConnected application " + exception.getMessage());
        }

        // Runs even when the restore failed, so the widgets always show the current service state
        // after a connection.
        updateWidgets();

        // Run the action requested before the service was connected
        try {
            // Values other than 0 to 3 do nothing; exceptions from the service are swallowed.
            switch (pendingAction) {
                case 0:
                    PlayerManager.instance.getService().play();
                    break;
                case 1:
                    PlayerManager.instance.getService().prev();
                    break;
                case 2:
                    PlayerManager.instance.getService().next();
                    break;
                case 3:
                    PlayerManager.instance.getService().playAt(pendingPosition);
                    break;
            }
        } catch (Exception e) {
        }
        // Cleared even when the action threw, so a failed request is dropped rather than retried
        // on the next connection.
        pendingAction = -1;
    }

    /**
     * Schema step from version 1 to 2, which adds the history table; it is registered with the
     * builder in onCreate.
     */
    private Migration migration = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE 'history' ('id' TEXT PRIMARY KEY NOT NULL, 'state' INTEGER NOT NULL, 'time' INTEGER NOT NULL, 'data' TEXT, 'temp' TEXT)");
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the extra dex files after the base context is attached and before onCreate
        // runs.
        MultiDex.install(this);
    }

    @Override
    public void onSetup() {
        super.onSetup();
        Logger.debug("setUpLocalNotification");
        Intent intent = new Intent(getApplicationContext(), BroadcastReceiverAlarm.class);
        // pIntent and pIntent2 use the same request code and the same target receiver, so both
        // refer to one PendingIntent. Cancelling the first removes any alarm left by an earlier
        // setup before the new one is registered.
        PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), 2313, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager eventAlarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        Intent intent2 = new Intent(getApplicationContext(), BroadcastReceiverAlarm.class);
        PendingIntent pIntent2 = PendingIntent.getBroadcast(getApplicationContext(), 2313, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        eventAlarmManager.cancel(pIntent);
        // The first broadcast comes one day after setup, and then it repeats once a day, waking
        // the device if it is asleep.
        eventAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pIntent2);

    }

    /**
     * Stores the action before binding because the connection callback, or the library-load
     * callback, reads it. Example: setPendingAction(3, 4) plays queue index 4 once initService
     * runs.
     */
    public void setPendingAction(int action, int position) {
        pendingPosition = position;
        pendingAction = action;
        PlayerManager.instance.bind(this, this);
    }

    /**
     * Maps the theme position to one of 48 gradients. Positions 0 to 47 each have their own
     * drawable, and any other value falls back to gradient 0, as 0 does.
     */
    public int getThemeBackgroundRes() {
        switch (AppPrefs.getInstance2().getThemePosition()) {
            case 0:
            default:
                return R.drawable.background_gradient_0_v2;
            case 1:
                return R.drawable.background_gradient_1;
            case 2:
                return R.drawable.background_gradient_2;
            case 3:
                return R.drawable.background_gradient_3;
            case 4:
                return R.drawable.background_gradient_4;
            case 5:
                return R.drawable.background_gradient_5;
            case 6:
                return R.drawable.background_gradient_6;
            case 7:
                return R.drawable.background_gradient_7;
            case 8:
                return R.drawable.background_gradient_8;
            case 9:
                return R.drawable.background_gradient_9;
            case 10:
                return R.drawable.background_gradient_10;
            case 11:
                return R.drawable.background_gradient_11;
            case 12:
                return R.drawable.background_gradient_12;
            case 13:
                return R.drawable.background_gradient_13;
            case 14:
                return R.drawable.background_gradient_14;
            case 15:
                return R.drawable.background_gradient_15;
            case 16:
                return R.drawable.background_gradient_16;
            case 17:
                return R.drawable.background_gradient_17;
            case 18:
                return R.drawable.background_gradient_18;
            case 19:
                return R.drawable.background_gradient_19;
            case 20:
                return R.drawable.background_gradient_20;
            case 21:
                return R.drawable.background_gradient_21;
            case 22:
                return R.drawable.background_gradient_22;
            case 23:
                return R.drawable.background_gradient_23;
            case 24:
                return R.drawable.background_gradient_24;
            case 25:
                return R.drawable.background_gradient_25;
            case 26:
                return R.drawable.background_gradient_26;
            case 27:
                return R.drawable.background_gradient_27;
            case 28:
                return R.drawable.background_gradient_28;
            case 29:
                return R.drawable.background_gradient_29;
            case 30:
                return R.drawable.background_gradient_30;
            case 31:
                return R.drawable.background_gradient_31;
            case 32:
                return R.drawable.background_gradient_32;
            case 33:
                return R.drawable.background_gradient_33;
            case 34:
                return R.drawable.background_gradient_34;
            case 35:
                return R.drawable.background_gradient_35;
            case 36:
                return R.drawable.background_gradient_36;
            case 37:
                return R.drawable.background_gradient_37;
            case 38:
                return R.drawable.background_gradient_38;
            case 39:
                return R.drawable.background_gradient_39;
            case 40:
                return R.drawable.background_gradient_40;
            case 41:
                return R.drawable.background_gradient_41;
            case 42:
                return R.drawable.background_gradient_42;
            case 43:
                return R.drawable.background_gradient_43;
            case 44:
                return R.drawable.background_gradient_44;
            case 45:
                return R.drawable.background_gradient_45;
            case 46:
                return R.drawable.background_gradient_46;
            case 47:
                return R.drawable.background_gradient_47;
        }
    }

    private ArrayList<Song> songs = new ArrayList<>();

    /**
     * Returns the field itself, so changes made by callers show up in every later call.
     */
    public ArrayList<Song> getVideos() {
        return songs;
    }

    /**
     * Shared by the stop timer and the theme timer; created lazily on the main looper by whichever
     * setup method runs first.
     */
    private Handler handler;
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // When the last-song option is on, this only sets the turn-off flag and leaves the
            // stop to whatever reads it; otherwise the app stops right away.
            if (AppPrefs.getInstance2().isTimerLastOne()) {
                Logger.info("----------------- đợi hết bài tắt app");
                AppPrefs.getInstance2().setTimerTurnOff(true);
            } else {
                stopApp();
            }
        }
    };

    /**
     * Called from onCreate, so it also re-arms a timer that was set before the process restarted,
     * as long as its end time is still in the future.
     */
    public void setUpTimerStop() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        // Removing the old callback first keeps a second call from scheduling the stop twice.
        handler.removeCallbacks(timerRunnable);
        if (AppPrefs.getInstance2().getTimerTurnOffTime() != 0) {
            if (AppPrefs.getInstance2().getTimerTurnOffTime() > System.currentTimeMillis()) {
                AppPrefs.getInstance2().setTimerTurnOff(false);
                // The delay is the time left until the stored end time; an end time 30 minutes
                // ahead gives 1,800,000 ms.
                handler.postDelayed(timerRunnable, AppPrefs.getInstance2().getTimerTurnOffTime() - System.currentTimeMillis());
            } else {
                // An end time that has already passed is cleared to 0 rather than acted on, so a
                // stale timer never stops the app at launch.
                AppPrefs.getInstance2().setTimerTurnOffTime(0);
                AppPrefs.getInstance2().setTimerTurnOff(false);
            }
        }
    }

    /**
     * Chooses a new random theme, announces it on EventBus and, in custom mode, schedules itself
     * again, so the theme keeps changing until the mode changes or the callback is removed.
     */
    private Runnable themeRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppPrefs.getInstance2().getThemeStyle() == AppPrefs.ThemeStyle.COLOR) {
                // nextInt(48) returns 0 to 47, which matches the gradient cases in
                // getThemeBackgroundRes.
                AppPrefs.getInstance2().setThemePosition(new Random().nextInt(48));
            } else {
                AppPrefs.getInstance2().setCustomThemePath("");
                AppPrefs.getInstance2().setNormalThemePath(ImageUtils.getRandomBackgroundPath());
            }

            Logger.debug("change theme");
            EventBus.getDefault().post(new ArtworkInfo("action_change_theme"));
            if (AppPrefs.getInstance2().getThemeMode() == AppPrefs.ThemeMode.CUSTOM) {
                // The interval is in minutes: 15 minutes gives 15 × 60 × 1000 = 900,000 ms.
                handler.postDelayed(themeRunnable, AppPrefs.getInstance2().getThemeMode().getMinutes() * 60 * 1000);
            }
        }
    };

    /**
     * Daily mode changes the theme only at setup and only once per calendar day, while custom mode
     * starts the repeating timer; other modes just cancel it.
     */
    public void setUpTimerChangeTheme() {
        Logger.debug("setUpTimerChangeTheme");
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Cancels any pending theme change, so calling this after a mode switch does not leave the
        // old schedule running.
        handler.removeCallbacks(themeRunnable);

        if (AppPrefs.getInstance2().getThemeMode() == AppPrefs.ThemeMode.DAILY) {
            Logger.debug("daily ------ " + AppPrefs.getInstance2().getDailyThemeDate());
            // The stored day is compared as a "yyyy-MM-dd" string, so the theme changes at the
            // first setup after the local date changes and not again that day.
            if (!StringUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd").equals(AppPrefs.getInstance2().getDailyThemeDate())) {
                if (AppPrefs.getInstance2().getThemeStyle() == AppPrefs.ThemeStyle.COLOR) {
                    AppPrefs.getInstance2().setThemePosition(new Random().nextInt(48));
                } else {
                    AppPrefs.getInstance2().setCustomThemePath("");
                    AppPrefs.getInstance2().setNormalThemePath(ImageUtils.getRandomBackgroundPath());
                }

                AppPrefs.getInstance2().setDailyThemeDate(StringUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"));
            }
        } else if (AppPrefs.getInstance2().getThemeMode() == AppPrefs.ThemeMode.CUSTOM) {
            Logger.debug("custom ------ " + AppPrefs.getInstance2().getThemeMode().getMinutes());
            // The first change comes one full interval after setup; themeRunnable schedules the
            // changes after that.
            handler.postDelayed(themeRunnable, AppPrefs.getInstance2().getThemeMode().getMinutes() * 60 * 1000);
        }
    }

    /**
     * Each step is guarded on its own, so a missing overlay or service does not block the rest. It
     * ends by opening the home screen rather than finishing an activity.
     */
    public void stopApp() {
        Logger.info("----------------- tắt app");
        try {
            if (OverlayService.instance != null)
                OverlayService.instance.dismissOverlay();
        } catch (Exception e) {
        }

        try {
            PlayerManager.instance.getService().stop();
        } catch (Exception e) {
        }

        // Clears the flag that the last-song timer option sets, so the next playback is not
        // stopped.
        AppPrefs.getInstance2().setTimerTurnOff(false);
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * Also called from initService and from the meta-changed and play-state receivers, so the
     * widgets update on track and play-state changes.
     */
    public void updateWidgets() {
        Logger.debug("------------------- updateWidget application");
        Widget41Provider.updateAllWidgets(this);
        Widget42Provider.updateAllWidgets(this);
        Widget44Provider.updateAllWidgets(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("onCreate ------- application");
        // Set before anything else so that getApp works for the code called later in this method
        // and in the callbacks it registers.
        instance = this;

        // mkdirs returns false without throwing when a directory already exists, so these calls
        // are harmless on later launches.
        new File(getFilesDir().getPath() + "/ext/playlist/").mkdirs();
        new File(getFilesDir().getPath() + "/lyrics/").mkdirs();
        new File(getFilesDir().getPath() + "/txt/info/").mkdirs();

        new File(ScreenUtils.getAppContext().getFilesDir().getPath() + "/source/").mkdirs();
        new File(ScreenUtils.getAppContext().getFilesDir().getPath() + "/source/thumbnail/").mkdirs();
        new File(ScreenUtils.getAppContext().getFilesDir().getPath() + "/source/bg/").mkdirs();
        // Copies album thumbnails 1 to 20 from the assets. Files that already exist are skipped,
        // so the copy runs only once for each file, and a failure is logged and left to be retried
        // on the next launch.
        for (int i = 1; i < 21; i++) {
            File textCache = new File(ScreenUtils.getAppContext().getFilesDir().getPath() + "/source/thumbnail/album_thumbnail_" + i + ".jpg");
            if (!textCache.exists()) {
                try {
                    InputStream is = getAssets().open("thumbnail/album_thumbnail_" + i + ".jpg");
                    OutputStream os = new FileOutputStream(textCache);
                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at the end of the stream, which stops the loop once the
                    // whole asset has been written.
                    while ((length = is.read(buffer)) > 0) {
                        os.write(buffer, 0, length);
                    }
                    os.flush();
                    is.close();
                    os.close();
                } catch (IOException e) {
                    Logger.error("copy thumbnail assets", e);
                }
            }
        }

        // The same copy for backgrounds 1 to 5, into source/bg.
        for (int i = 1; i < 6; i++) {
            File textCache = new File(ScreenUtils.getAppContext().getFilesDir().getPath() + "/source/bg/bg_" + i + ".jpg");
            if (!textCache.exists()) {
                try {
                    InputStream is = getAssets().open("bg/bg_" + i + ".jpg");
                    OutputStream os = new FileOutputStream(textCache);
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = is.read(buffer)) > 0) {
                        os.write(buffer, 0, length);
                    }
                    os.flush();
                    is.close();
                    os.close();
                } catch (IOException e) {
                    Logger.error("copy bg assets", e);
                }
            }
        }

        AppPrefs.getInstance2().startApp();
        AppPrefs.getInstance2().initRateDialogTime();

        // Both timers run before the database is built because they read only AppPrefs.
        setUpTimerStop();
        setUpTimerChangeTheme();

        RoomDatabase.Builder<AppDatabase> builder = Room.databaseBuilder(getApplicationContext(),
                AppDatabase.class, "database");
        // Allowing main-thread queries lets the settings, presets and playlists below load
        // synchronously inside onCreate.
        builder.allowMainThreadQueries();
        builder.addMigrations(migration);

        database = (AppDatabase) builder.build();
        // From here on settings is non-null, which lets initService get past its first check.
        settings = AppSettings.getInstance(database.getSettingDao());
        EqualizerPreset.getPresets(database.getEqPresetDao());
        Favorite.load(database.getPlaylistDao());
        Playlist.loadPlaylists(database.getFavoriteDao(), this);
        BaseConfig.getInstance().loadNewConfig(null, true);

        MediaPlaybackService.Companion actions = MediaPlaybackService.Companion;
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Looks up the song from the service's current audio id; if the service is not
                    // bound the exception is swallowed and currentAudio keeps its old value.
                    currentAudio = DataHolderNew.listMusicById.get(PlayerManager.instance.getService().getAudioId());
                } catch (Exception e) {
                }

                updateWidgets();
            }
        }, new IntentFilter(actions.getActionMetaChanged()));

        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateWidgets();
            }
        }, new IntentFilter(actions.getActionPlayStateChanged()));

        // The queue, repeat-mode and shuffle-mode receivers are registered with empty bodies, so
        // those broadcasts cause no action here.
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }, new IntentFilter(actions.getActionQueueChanged()));

        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }, new IntentFilter(actions.getActionRepeatModeChanged()));

        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }, new IntentFilter(actions.getActionShuffleModeChanged()));

        // The library is loaded only with all four permissions. Without them libraryLoading stays
        // false, so initService does not wait and restores against whatever the DataHolderNew maps
        // hold.
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, "android.permission.MODIFY_AUDIO_SETTINGS") == PackageManager.PERMISSION_GRANTED) {
            // Set before the load starts, so a service connection that comes in during the load
            // returns early from initService instead of restoring against a half-filled library.
            libraryLoading = true;
            DataHolderNew.load(instance, database, new DataHolderNewListener() {
                @Override
                public void onLoaded() {
                    libraryLoading = false;
                    // Re-runs initService only when an action is waiting and the service is
                    // already bound, because the earlier connection call returned without running
                    // it; with no pending action the restore is not repeated here.
                    if (pendingAction != -1 && PlayerManager.instance.getService() != null) initService();
                }

            });
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Reached after a PlayerManager bind with this as the connection, such as the one made in
        // setPendingAction.
        Logger.info("onServiceConnected application " + PlayerManager.instance.getService());
        initService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only logs; pendingAction is left as it is, so a request made while disconnected runs on
        // the next connection.
        Logger.info("onServiceDisconnected application " + PlayerManager.instance.getService());
    }
}
