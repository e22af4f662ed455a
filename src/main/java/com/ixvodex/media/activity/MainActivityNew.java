/*
 * The music player's main screen. It shows a splash and policy layer and checks four storage and
 * audio permissions, then loads the library through DataHolderNew. After that it binds this
 * activity to the player service via PlayerManager, or uses the service if it is already running.
 * applyServiceSettings then pushes the stored settings, attaches HomeFragment and restores the
 * last queue, so library load, service connection and fragment setup happen in that order. The
 * drawer menu opens other screens, each first offered to showPopupAd. The remote config loaded in
 * onPostCreate drives the update dialog, the menu items, local notification setup and a throttled
 * more-app popup.
 */
package com.ixvodex.media.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import app.util.Logger;
import app.theme.WallpaperBackgroundActivity;
import app.home.HomeFragment;
import app.dialog.AppPrefs;
import app.dialog.PopupMenus;
import app.dialog.RateAppDialogs;
import app.text.StringUtils;

import com.alnolor.base.activity.MoreAppActivity;
import com.alnolor.base.model.BaseConfig;
import com.alnolor.base.model.BaseConfigListener;
import com.alnolor.base.model.Settings;
import com.alnolor.base.view.TextViewExt;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.purchase.InAppBillingActivity;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.DataHolderNewListener;
import com.ixvodex.media.setting.model.AppSettings;
import com.ixvodex.media.setting.model.EqualizerPreset;
import com.ixvodex.media.setting.model.Favorite;
import com.ixvodex.media.setting.model.Playlist;
import com.ixvodex.media.view.SlideMenu;
import com.ixvodex.media.view.SlideMenuListener;
import com.ixvodex.media.view.TutorialView;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.ArrayList;
import java.util.Random;

/**
 * Implements ServiceConnection so PlayerManager.bind can take this activity as the connection.
 * handler, activity and app are inherited from WallpaperBackgroundActivity and are shared by the
 * posted runnables below.
 */
public class MainActivityNew extends WallpaperBackgroundActivity implements ServiceConnection {

    private ProgressBar mainProgress;
    private FrameLayout frameHolder;
    private DrawerLayout drawerLayout;
    private SlideMenu slideMenu;
    private App musicApp;
    /**
     * Created in the constructor, so it exists before onCreate. The delayed transaction in
     * applyServiceSettings attaches it; until then, calls on it reach a fragment that is not yet
     * attached.
     */
    public HomeFragment mainFragment;
    /**
     * Increased each time the delayed fragment swap runs. Nothing in this class reads it.
     */
    public int launchCount = 0;
    /**
     * Each listener's onAction runs on the UI thread, in list order, once per completed library
     * load and before the service is bound. A listener added after the load is not called by this
     * code.
     */
    public ArrayList<ActionListener> callbacks = new ArrayList<>();
    /**
     * Setting this to GONE marks the splash as finished. onResume reads that state before offering
     * the rate reminder.
     */
    private RelativeLayout splashLayout;
    private TextView startText;
    private TextView policyText, policyLinkText;
    private TextViewExt loadingText;
    private ProgressBar loadingProgress;
    private TutorialView tutorialView;

    /**
     * The fragment is built eagerly, so the null checks on mainFragment later in this class only
     * matter if the field is reassigned.
     */
    public MainActivityNew() {
        super();
        mainFragment = new HomeFragment();
    }

    /**
     * Reached after the library has loaded: directly when the service already exists, or from
     * onServiceConnected after a bind. It normalises the stored settings, pushes them to the
     * service, then schedules the fragment attach and the queue restore.
     */
    private void applyServiceSettings() {
        AppSettings appSettings = AppSettings.getInstance(musicApp.database.getSettingDao());
        // Returning here also skips the delayed fragment attach and the queue restore.
        if (appSettings == null) {
            return;
        }
        // sleepTimer and timeout are forced to 120 whenever they differ. volume and fadeDuration
        // fall back to 0 only outside -10..10; for example, 12 becomes 0 while -10 is kept.
        if (appSettings.sleepTimer != 120)
            appSettings.setSleepTimer(120);
        if (appSettings.volume > 10 || appSettings.volume < -10)
            appSettings.setVolume(0);
        if (appSettings.timeout != 120) {
            appSettings.setTimeout(120);
        }
        if (appSettings.fadeDuration > 10 || appSettings.fadeDuration < -10) {
            appSettings.setFadeDuration(0);
        }
        // Keep-screen-on follows the muted flag of the settings.
        setScreenKeepOn(appSettings.muted);
        // getService() may be null here; the swallowed exception lets the equalizer and fragment
        // steps still run.
        try {
            // Volume and fade reach the service only when gridColumns is 1, with 120 as the first
            // argument of both calls.
            if (appSettings.gridColumns == 1) {
                PlayerManager.instance.getService().setVolumeLevel(120, appSettings.volume);
                PlayerManager.instance.getService().setFadeLevel(120, appSettings.fadeDuration);
            }
        } catch (Exception ignored) {

        }
        try {
            // When shuffle is set, the preset at index lastPosition (a long narrowed to int)
            // supplies the seven bands. An index out of range throws, is logged, and leaves the
            // bands untouched. Otherwise all seven bands are set to 0.
            if (appSettings.shuffle) {
                EqualizerPreset equalizerPreset = (EqualizerPreset) EqualizerPreset.getPresets(musicApp.database.getEqPresetDao())
                        .get((int) (appSettings.lastPosition));
                PlayerManager.instance.getService()
                        .setEqualizerBands(equalizerPreset.eq60,
                                equalizerPreset.eq150, equalizerPreset.eq400, equalizerPreset.eq1k, equalizerPreset.eq3k, equalizerPreset.eq8k, equalizerPreset.eq16k);
            } else {
                PlayerManager.instance.getService()
                        .setEqualizerBands(0, 0, 0, 0, 0, 0, 0);
            }
        } catch (Exception e) {
            Logger.error("error update EQ main: " + e.getMessage());
        }
        if (handler != null) {
            // The fragment swap and queue restore run 200 ms later on the handler. With no
            // handler, neither happens and updateWidgets is never called from here.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //set fragment
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.mainFrameHolder, mainFragment);
                    ++launchCount;
                    fragmentTransaction.addToBackStack(null);
                    try {
                        // Once the state has been saved, commitAllowingStateLoss still attaches
                        // the fragment. That transaction can be lost if the activity is
                        // recreated.
                        if (getSupportFragmentManager().isStateSaved()) {
                            fragmentTransaction.commitAllowingStateLoss();
                        } else {
                            fragmentTransaction.commit();
                        }
                    } catch (Exception e) {
                        try {
                            fragmentTransaction.commitAllowingStateLoss();
                        } catch (Exception ex) {
                        }
                    }
                    // restore the last playing queue
                    try {
                        // The restore runs only when the service has no current track (-1) and a
                        // last track id is stored. lastFolderId picks the source list: 0 a
                        // playlist or the top-rated list, 1 a folder, 2 an artist, 3 an album, 4
                        // all songs sorted. Any other value leaves listId null.
                        if (PlayerManager.instance.getService().getAudioId() == -1 && appSettings.lastAudioId != -1) {
                            long[] listId = null;
                            // If the stored track is no longer in the library, nothing is enqueued
                            // and currentAudio is set to null below.
                            AudioData data = DataHolderNew.listMusicById.get(appSettings.lastAudioId);
                            if (data != null) {
                                if (appSettings.lastFolderId == 0) {
                                    // "$$$" selects the top-rated list instead of a playlist id
                                    if (!appSettings.folderPath.equals("$$$")) {
                                        for (Playlist item : Playlist.loadPlaylists(musicApp.database.getFavoriteDao(), MainActivityNew.this)) {
                                            // folderPath must parse as a long here. A non-numeric
                                            // value throws to the outer catch, which skips the
                                            // restore, but updateWidgets still runs.
                                            if (item.getId() == Long.parseLong(appSettings.folderPath)) {
                                                // Playlist songs are cast to AudioData to read their
                                                // ids; the list order becomes the queue order.
                                                int size = item.getSongs().size();
                                                listId = new long[size];
                                                for (int i = 0; i < size; i++) {
                                                    listId[i] = ((AudioData) item.getSongs().get(i)).getId();
                                                }
                                                break;
                                            }
                                        }
                                    } else {
                                        int size = Favorite.topRated.size();
                                        listId = new long[size];
                                        for (int i = 0; i < size; i++) {
                                            listId[i] = Favorite.topRated.get(i).getId();
                                        }
                                    }
                                } else if (appSettings.lastFolderId == 1) {
                                    // For sources 1 to 3, folderPath is the key into the folder,
                                    // artist or album map. A missing key leaves listId null, which
                                    // leads to the single-track queue below.
                                    if (DataHolderNew.listMusicByFolder.get(appSettings.folderPath) != null) {
                                        int size = DataHolderNew.listMusicByFolder.get(appSettings.folderPath).size();
                                        listId = new long[size];

                                        for (int i = 0; i < size; i++) {
                                            listId[i] = DataHolderNew.listMusicByFolder.get(appSettings.folderPath).get(i).getId();
                                        }
                                    }
                                } else if (appSettings.lastFolderId == 2) {
                                    if (DataHolderNew.listMusicByArtist.get(appSettings.folderPath) != null) {
                                        int size = DataHolderNew.listMusicByArtist.get(appSettings.folderPath).size();
                                        listId = new long[size];

                                        for (int i = 0; i < size; i++) {
                                            listId[i] = DataHolderNew.listMusicByArtist.get(appSettings.folderPath).get(i).getId();
                                        }
                                    }
                                } else if (appSettings.lastFolderId == 3) {
                                    if (DataHolderNew.listMusicByAlbum.get(appSettings.folderPath) != null) {
                                        int size = DataHolderNew.listMusicByAlbum.get(appSettings.folderPath).size();
                                        listId = new long[size];

                                        for (int i = 0; i < size; i++) {
                                            listId[i] = DataHolderNew.listMusicByAlbum.get(appSettings.folderPath).get(i).getId();
                                        }
                                    }
                                } else if (appSettings.lastFolderId == 4) {
                                    int size = DataHolderNew.listMusicAllSorted.size();
                                    listId = new long[size];

                                    for (int i = 0; i < size; i++) {
                                        listId[i] = DataHolderNew.listMusicAllSorted.get(i).getId();
                                    }
                                }
                                // Finds the stored track's position in the rebuilt list. For
                                // example, listId {5, 9, 12} with last id 9 gives index 1, and the
                                // queue starts there.
                                if (listId != null && listId.length > 0) {
                                    int index = -1;
                                    try {
                                        for (int i = 0; i < listId.length; i++) {
                                            if (listId[i] == data.getId()) {
                                                index = i;
                                                break;
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    // When the stored track is not in the list, the queue starts
                                    // at its first entry and that entry becomes the stored last
                                    // track. lastAlbumId is reset on the field directly, without a
                                    // setter.
                                    if (index == -1) {
                                        data = DataHolderNew.listMusicById.get(listId[0]);
                                        appSettings.lastAlbumId = 0;
                                        appSettings.setLastAudioId(data.getId());
                                        PlayerManager.instance.getService().enqueue(listId,
                                                0);
                                    } else {
                                        PlayerManager.instance.getService().enqueue(listId,
                                                index);
                                    }
                                } else {
                                    // With no usable list, the queue holds only the stored track,
                                    // and the folder context is cleared. On the next launch,
                                    // lastFolderId -1 matches no branch, so the single-track path
                                    // repeats.
                                    listId = new long[1];
                                    listId[0] = data.getId();
                                    PlayerManager.instance.getService().enqueue(listId,
                                            0);
                                    appSettings.setFolderPath("");
                                    appSettings.setLastFolderId(-1);
                                }
                            }
                            // Set even when data is null, so the app's current track mirrors the
                            // lookup result.
                            musicApp.currentAudio = data;
                        }
                    } catch (Exception e) {
                        Logger.error("initServiceConnected mainActivity " + e.getMessage());
                    }
                    // Widgets and the fragment list refresh even when the restore threw, because
                    // the catch above sits inside the runnable.
                    musicApp.updateWidgets();
                    if (mainFragment != null) {
                        mainFragment.refreshList();
                    }
                }
            }, 200);

        }

    }

    /**
     * Hides the splash, then after 2 s shows either the fragment's tutorial or a random more-app
     * popup. It is reached from the policy start button, from onPostCreate, and from
     * onActivityResult with request code 123.
     */
    private void showSplashPopup() {
        if (splashLayout != null) {
            splashLayout.setVisibility(View.GONE);
        }
        if (mainFragment != null) {
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // When the tutorial is shown it takes precedence, and no popup follows on
                        // this pass.
                        if (mainFragment != null && mainFragment.showTutorial()) {
                            return;
                        }
                        // Once the upgrade_premium purchase is recorded, the popup is never shown.
                        if (Settings.getInstance().isPurChase("upgrade_premium")) {
                            Logger.debug("da purchase. khong hien popup splash");
                            return;
                        }
                        // The config offset is multiplied by 1000, so it is in seconds. For
                        // example, 3600 means at least 3,600,000 ms must have passed since the
                        // last popup.
                        if (System.currentTimeMillis() - Settings.getInstance().timeLastPopupSplash() < BaseConfig.getInstance().getThumnail_config().getOffset_show_popup_home_music() * 1000) {
                            Logger.debug("chua du thoi gian offset, khong hien popup splash");
                            return;
                        }
                        //SHOW POPUP MORE_APP
                        BaseConfig.more_apps item = null;
                        // One entry is picked at random from the config list; an empty list leaves
                        // item null.
                        if (BaseConfig.getInstance().getList_popup_home_music().size() > 0) {
                            Random rand = new Random();
                            item = (BaseConfig.more_apps) BaseConfig.getInstance().getList_popup_home_music().get(rand.nextInt(BaseConfig.getInstance().getList_popup_home_music().size()));
                        }
                        if (item != null) {
                            Intent intent = new Intent(activity, MoreAppActivity.class);
                            intent.putExtra("more_app", item);
                            startActivity(intent);
                            // The timestamp is recorded only when a popup is actually started, so
                            // skipped passes do not restart the offset.
                            Settings.getInstance().timeLastPopupSplash(System.currentTimeMillis());
                        } else {
                            Logger.debug("kh\u00f4ng c\u00f2n more_apps item, kh\u00f4ng hi\u1ec7n popup splash");
                        }

                    }
                }, 2000);
            }
        }

    }


    /**
     * The update offer of the remote config: its title and description and an update button that
     * opens url_store, or else the store page of packagename or of this app. Only a cancelable
     * dialog has a later button and closes on back.
     */
    private AlertDialog createUpdateDialog(boolean cancelable) {
        final BaseConfig.Update update = BaseConfig.getInstance().getUpdate();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(update.getTitle());
        builder.setMessage(update.getDescription());
        builder.setCancelable(cancelable);
        builder.setPositiveButton(R.string.update_dialog_update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // A non-empty url_store takes priority over the store page. Errors in opening
                    // either are logged and the dialog still closes.
                    if (!TextUtils.isEmpty(update.getUrl_store())) {
                        StringUtils.openUrl(MainActivityNew.this, update.getUrl_store());
                    } else {
                        StringUtils.openStore(MainActivityNew.this, TextUtils.isEmpty(update.getPackagename()) ? getPackageName() : update.getPackagename());
                    }
                } catch (Exception e) {
                    Logger.error("open update link " + e.getMessage());
                }
            }
        });
        if (cancelable) {
            builder.setNegativeButton(R.string.update_dialog_later, null);
        }
        return builder.create();
    }

    @Override
    public void onImageSaved() {
        super.onImageSaved();
        if (mainFragment != null) {
            mainFragment.resetTabs();
        }
    }

    @Override
    public void onClosePopup(Object cmd) {
        super.onClosePopup(cmd);
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (cmd instanceof String && cmd.equals("splash")) {
                        if (splashLayout != null) {
                            splashLayout.setVisibility(View.GONE);
                            if (mainFragment != null) {
                                if (handler != null) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mainFragment != null) {
                                                mainFragment.showTutorial();
                                            }
                                        }
                                    }, 2000);
                                }
                            }
                        }
                    }
                    // The pause failing, for example with no service yet, does not stop the intent
                    // from starting.
                    if (cmd instanceof Intent) {
                        try {
                            PlayerManager.instance.getService().pause();
                        } catch (Exception e) {
                        }
                        startActivity((Intent) cmd);
                    }
                }
            });
        }
    }

    @Override
    public TutorialView getTutorialView() {
        return tutorialView;
    }

    @Override
    public void applyBackground() {
        super.applyBackground();
        if (mainFragment != null) {
            mainFragment.onHomeVisible();
        }
    }

    /**
     * Does nothing until onCreate has found frameHolder.
     */
    public void setScreenKeepOn(boolean isPlay) {
        if (frameHolder != null) {
            if (isPlay) {
                frameHolder.setKeepScreenOn(true);
            } else {
                frameHolder.setKeepScreenOn(false);
            }
        }
    }

    public void toggleDrawer() {
        // Does nothing before onCreate assigns the drawer.
        if (drawerLayout == null) return;
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 123 the splash popup logic runs whatever the result. Only RESULT_OK
        // also refreshes the menu background, the activity background and the library tab.
        if (requestCode == 123) {
            showSplashPopup();
            if (resultCode == RESULT_OK) {
                if (slideMenu != null) {
                    slideMenu.updateBackground();
                }
                applyBackground();
                if (mainFragment != null) {
                    mainFragment.refreshLibraryTab();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is consumed first by an open popup menu, then by the fragment. Otherwise the
        // activity finishes rather than calling super, so fragment back stack entries are not
        // popped here.
        if (PopupMenus.dismissCurrent()) {
            return;
        }
        if (mainFragment != null && mainFragment.handleBackPress()) return;

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the library load, which reads musicApp.database.
        musicApp = app;
        setContentView(R.layout.activity_main);
        tutorialView = findViewById(R.id.activity_main2_tutorial);
        loadingText = findViewById(R.id.activity_splash_tvLoading);
        loadingProgress = findViewById(R.id.activity_splash_pb_loading);
        // The loading label combines the app name and the loading text; it stays until the policy
        // screen or the splash dismissal replaces it.
        loadingText.setText(getString(R.string.app_name)+ " "+ getString(R.string.splash_loading));
        splashLayout = findViewById(R.id.activity_main2_splash);
        startText = findViewById(R.id.activity_splash_tvStart);
        policyText = findViewById(R.id.tvPolicy);
        policyLinkText = findViewById(R.id.tvPolicyLink);

        mainProgress = findViewById(R.id.activity_main2_pb);
        frameHolder = findViewById(R.id.mainFrameHolder);
        drawerLayout = findViewById(R.id.activity_main2_drawer_layout);
        slideMenu = findViewById(R.id.activity_main2_rlMenu);

        // The library loads only if all four permissions are already granted. Otherwise all four
        // are requested with code 1, which onRequestPermissionsResult matches.
        if ((androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) &&
                (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED)) {
            DataHolderNew.load(this, musicApp.database, new DataHolderNewListener() {
                @Override
                public void onLoaded() {
                    // The load callback is not assumed to run on the UI thread, so view changes
                    // and service binding are posted to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainProgress.setVisibility(View.GONE);
                            frameHolder.setVisibility(View.VISIBLE);
                            for (ActionListener item : callbacks) {
                                item.onAction();
                            }
                            // With no service yet, binding leads to onServiceConnected, which
                            // calls applyServiceSettings. With a live service, the settings are
                            // applied at once.
                            if (PlayerManager.instance.getService() == null) {
                                if (activity != null) {
                                    PlayerManager.instance.bind(activity, MainActivityNew.this);
                                }
                            } else {
                                applyServiceSettings();
                            }
                        }
                    });
                }
            });
        } else {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS},
                    1);
        }
        // Each time the drawer opens, the upgrade button state is refreshed and the menu's
        // tutorial may show.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (slideMenu != null) {
                    slideMenu.updateUpgradeButton();
                    slideMenu.showTutorial();
                }
            }
        });
        // Each menu action first passes its target intent to showPopupAd with true. The screen is
        // started directly only when that call returns false.
        slideMenu.setSlideMenuListener(new SlideMenuListener() {
            @Override
            public void onVideoClicked() {
                // The video entry passes style 1 to the converter screen; onVideoConverterClicked
                // opens the same screen without that extra.
                Intent view = new Intent(activity, SelectVideoConvert.class);
                view.putExtra("style", 1);
                if (!showPopupAd(view, true)) {
                    startActivity(view);
                }
            }

            @Override
            public void onUpgradeClicked() {
                drawerLayout.closeDrawer(Gravity.LEFT);
                startActivity(new Intent(activity, InAppBillingActivity.class));
            }

            @Override
            public void onArtistClicked() {
                drawerLayout.closeDrawer(Gravity.LEFT);
                if (!showPopupAd(new Intent(activity, ArtistActivity.class), true)) {
                    startActivity(new Intent(activity, ArtistActivity.class));
                }
            }

            // Unlike most menu actions, this one and onVideoConverterClicked leave the drawer open.
            @Override
            public void onAudioConvertedClicked() {

                if (!showPopupAd(new Intent(activity, AudioConverted.class), true)) {
                    startActivity(new Intent(activity, AudioConverted.class));
                }
            }

            @Override
            public void onDriveModeClicked() {
                drawerLayout.closeDrawer(Gravity.LEFT);
                if (!showPopupAd(new Intent(activity, DriveModeActivity.class), true)) {
                    startActivity(new Intent(activity, DriveModeActivity.class));
                }
            }

            @Override
            public void onVideoConverterClicked() {
                if (!showPopupAd(new Intent(activity, SelectVideoConvert.class), true)) {
                    startActivity(new Intent(activity, SelectVideoConvert.class));
                }
            }

            @Override
            public void onThemeClicked() {
                drawerLayout.closeDrawer(Gravity.LEFT);
                if (!showPopupAd(new Intent(activity, ThemeSettingsActivity.class), true)) {
                    startActivity(new Intent(activity, ThemeSettingsActivity.class));
                }
            }

            @Override
            public void onFolderClicked() {
                drawerLayout.closeDrawer(Gravity.LEFT);
                if (!showPopupAd(new Intent(activity, FolderActivity.class), true)) {
                    startActivity(new Intent(activity, FolderActivity.class));
                }
            }



        });

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The config loads asynchronously. onFailed does nothing, so on failure there is no update
        // dialog, no menu refresh and no notification setup.
        BaseConfig.getInstance().loadNewConfig(new BaseConfigListener() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The callback can arrive after the activity is gone; showing a dialog on
                        // a destroyed activity would fail.
                        if (isDestroyed()) {
                            return;
                        }
                        slideMenu.populateMenuItems(); //update more app
                        // The installed versionCode is kept as a string and parsed again below. It
                        // stays "0" if the package lookup fails.
                        String versionName = "0";
                        try {
                            versionName = "" + (MainActivityNew.this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                        } catch (PackageManager.NameNotFoundException e) {

                        }
                        // Update prompts are throttled by offset_show, in seconds. Status 1 offers
                        // a cancelable dialog only when the installed code is lower than the
                        // config version. Status 2 shows a non-cancelable dialog whatever the
                        // version. The time is stored only when a dialog is shown.
                        if (System.currentTimeMillis() - Settings.getInstance().getTimeShowUpdate() > BaseConfig.getInstance().getUpdate().getOffset_show() * 1000) {
                            if (BaseConfig.getInstance().getUpdate().getStatus() == 1) {
                                if (Integer.parseInt(versionName) < Integer.parseInt(BaseConfig.getInstance().getUpdate().getVersion())) {
                                    AlertDialog dialog = createUpdateDialog(true);
                                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                    dialog.show();
                                    Settings.getInstance().setTimeShowUpdate(System.currentTimeMillis());
                                } else {
                                    Logger.debug("version manifest lon h\u01a1n. khong update app");
                                }
                            } else if (BaseConfig.getInstance().getUpdate().getStatus() == 2) {

                                AlertDialog dialog = createUpdateDialog(false);
                                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                dialog.show();
                                Settings.getInstance().setTimeShowUpdate(System.currentTimeMillis());
                            }
                        } else {
                            Logger.debug("offset time show update app");
                        }
                    }
                });
                // Unlike the dialog logic, this check runs directly in the config callback, not on
                // the UI thread.
                if (BaseConfig.getInstance().getConfig_apps().getLocal_push_notify() == 1) {
                    MainActivityNew.this.app.onSetup();
                } else {
                    Logger.info("kh\u00f4ng set up local notification");
                }

            }

            @Override
            public void onFailed() {

            }
        }, false);
        // On the first policy showing, the loading views give way to the start button and the
        // policy link, and the splash stays up until start is tapped. Tapping records that the
        // policy was shown and then dismisses the splash.
        if (AppPrefs.getInstance2().isFirstShowPolicy()) {
            loadingText.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.GONE);
            startText.setVisibility(View.VISIBLE);
            policyText.setVisibility(View.VISIBLE);
            policyLinkText.setVisibility(View.VISIBLE);

            SpannableString linkSpan = new SpannableString(getString(R.string.policyLink));
            String link = "http://apps.example/android/apps/policy/apps.php?id=4";
            URLSpan link2 = new URLSpan(link);
            // The span covers the whole link text, and LinkMovementMethod makes it respond to
            // taps.
            linkSpan.setSpan(link2, 0, linkSpan.length(), 0);

            policyLinkText.setMovementMethod(LinkMovementMethod.getInstance());
            policyLinkText.setText(linkSpan);
            startText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppPrefs.getInstance2().checkFirstShowPolicy();
                    showSplashPopup();
                }
            });

        } else {
            showSplashPopup();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0], the first permission in the request array, decides whether the
        // library loads. The success path then matches the one in onCreate.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DataHolderNew.load(this, musicApp.database, new DataHolderNewListener() {
                    @Override
                    public void onLoaded() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mainProgress.setVisibility(View.GONE);
                                frameHolder.setVisibility(View.VISIBLE);
                                for (ActionListener item : callbacks) {
                                    item.onAction();
                                }
                                if (PlayerManager.instance.getService() == null) {
                                    if (activity != null) {
                                        PlayerManager.instance.bind(activity, MainActivityNew.this);
                                    }
                                } else {
                                    applyServiceSettings();
                                }
                            }
                        });
                    }
                });
            } else {
                // When the request is denied or empty, a toast explains the need and the activity
                // closes.
                Toast.makeText(activity,
                        getString(R.string.permision_request),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The rate reminder is offered only once the splash is hidden. Exceptions, for example
            // before the views exist, are swallowed.
            if (splashLayout.getVisibility() == View.GONE) {
                RateAppDialogs.checkRateReminder(activity);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.info("onServiceConnected MainActivity " + PlayerManager.instance.getService());
        applyServiceSettings();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.info("onServiceDisconnected MainActivity " + PlayerManager.instance.getService());
        finish();
    }

}
