/*
 * Side drawer view that inflates the menu layout, tints its icons, and routes item taps either to
 * a SlideMenuListener set by the host or straight to dialogs, share, mail and URL helpers. The two
 * switches read from and write to AppSettings. Their values are loaded only after a main-thread
 * retry loop finds the host activity, the settings singleton and the playback service all
 * available. The drawer background follows the theme preferences in AppPrefs. It is redrawn
 * whenever an "action_change_theme" event arrives over the default EventBus, to which the view is
 * registered while attached.
 */
package com.ixvodex.media.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.alnolor.base.model.BaseConfig;
import com.alnolor.base.view.TextViewExt;
import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.app.App;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.model.AppSettings;
import com.redplayer.redmusicplayer.musicplayer.R;
import app.dialog.AppPrefs;
import app.dialog.RateAppDialogs;
import app.dialog.SleepTimerDialogs;
import app.concurrent.ArtworkInfo;
import app.concurrent.BlurTransformation;
import app.concurrent.ImageUtils;
import app.concurrent.TutorialManager;
import app.text.StringUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SlideMenu extends RelativeLayout {
    /**
     * menuContainer is the scrolling list that extra app rows are appended to; igContainer and
     * adsContainer are section headers inside it whose visibility or position populateMenuItems
     * controls.
     */
    private LinearLayout menuContainer, igContainer, adsContainer;
    /**
     * Host callback for navigation items; every click handler reads it at click time, so it may be
     * set after construction, and taps are ignored while it is null.
     */
    private SlideMenuListener listener;
    private SwitchCompat screenSwitch;
    private SwitchCompat headsetSwitch;
    /**
     * These three stay null until waitForServices succeeds, and the switch listeners use that as
     * their "not ready" signal.
     */
    private MainActivityNew activity;
    private App app;
    private AppSettings settings;
    private MediaPlaybackService service;
    private ImageView background;
    private View overlay;
    /**
     * All of these icons are tinted with the accent colour in setupViews; themeIcon and alarmIcon
     * are also the anchors for showTutorial.
     */
    private ImageView artistIcon, folderIcon, themeIcon, videoIcon, alarmIcon, driveModeIcon, videoConverterIcon, audioConvertedIcon, upgradeIcon, rateIcon, feedbackIcon, shareIcon, policyIcon, versionIcon, adsIcon, igIcon;
    /**
     * Reads the installed package's versionName for the version row; any lookup failure yields an
     * empty string rather than an exception.
     */
    public static String getVersionName(Context ctx) {
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return packageInfo.versionName;
        }
        catch(Exception e) { return "";}
    }

    /**
     * Layout-inflation constructor; all wiring, the first background load and EventBus
     * registration happen here via setupViews.
     */
    public SlideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    /**
     * Bound to the main looper so the retry runnable can touch the switches from the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    // Retries every second until the activity, settings and playback service are available.
    private Runnable waitForServices = new Runnable() {
        @Override
        public void run() {
            // The host is assumed to be a MainActivityNew; the cast happens on every retry.
            activity = (MainActivityNew)getContext();
            // Failures from AppSettings.getInstance are swallowed so the runnable simply tries
            // again a second later.
            try {
                settings = AppSettings.getInstance(null);
            } catch (Exception e) {

            }
            service = PlayerManager.ServiceHolder.getService();
            // The fields are assigned before setChecked, so if a value differs from the switch,
            // its change listener passes the guard and writes the same value back; for the screen
            // switch that also applies keep-screen-on.
            if(activity != null && settings != null && service != null) {
                headsetSwitch.setChecked(settings.autoPlay);
                screenSwitch.setChecked(settings.muted);
            }
            else
                handler.postDelayed(this, 1000);
        }
    };
    private View adsLine;
    private TextViewExt versionText;
    private LinearLayout upgradeContainer;

    /**
     * Builds the whole menu once. It inflates the layout with no root, then adds it filling this
     * view, looks up rows, tints icons, attaches listeners, starts the readiness poll, loads the
     * background and registers for events.
     */
    private void setupViews() {
        app = (App)getContext().getApplicationContext();
        View view = inflate(getContext(), R.layout.view_slide_menu, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        menuContainer = view.findViewById(R.id.view_slide_menu_ll);
        igContainer = view.findViewById(R.id.view_slide_menu_ig);
        adsContainer = view.findViewById(R.id.view_slide_menu_ads);
        LinearLayout header = view.findViewById(R.id.view_slide_menu_header);
        ImageView icon = view.findViewById(R.id.view_slide_menu_ivIcon);
        upgradeContainer = view.findViewById(R.id.view_slide_menu_upgrade);
        // Called right after upgradeContainer is found, while listener is still null; the click
        // handler it installs reads listener later, so this order is fine.
        updateUpgradeButton();
        artistIcon = findViewById(R.id.view_slide_menu_artist_iv);
        folderIcon = findViewById(R.id.view_slide_menu_folder_iv);
        videoIcon = findViewById(R.id.view_slide_menu_video_iv);
        alarmIcon = findViewById(R.id.view_slide_menu_alarm_iv);
        driveModeIcon = findViewById(R.id.view_slide_menu_drive_mode_iv);
        themeIcon = findViewById(R.id.view_slide_menu_theme_iv);
        videoConverterIcon = findViewById(R.id.view_slide_menu_video_converter_iv);
        audioConvertedIcon = findViewById(R.id.view_slide_menu_audio_converted_iv);
        upgradeIcon = findViewById(R.id.view_slide_menu_upgrade_iv);
        rateIcon = findViewById(R.id.view_slide_menu_rate_iv);
        feedbackIcon = findViewById(R.id.view_slide_menu_feedback_iv);
        shareIcon = findViewById(R.id.view_slide_menu_share_iv);
        policyIcon = findViewById(R.id.view_slide_menu_policy_iv);
        versionIcon = findViewById(R.id.view_slide_menu_version_iv);
        adsIcon = findViewById(R.id.view_slide_menu_ads_iv);
        igIcon = findViewById(R.id.view_slide_menu_ig_iv);
        adsLine = view.findViewById(R.id.view_slide_menu_ads_line);
        TextViewExt artist = findViewById(R.id.view_slide_menu_artist_tv);
        TextViewExt folder = findViewById(R.id.view_slide_menu_folder_tv);
        TextViewExt video = findViewById(R.id.view_slide_menu_video_tv);
        TextViewExt alarm = findViewById(R.id.view_slide_menu_alarm_tv);
        TextViewExt driveMode = findViewById(R.id.view_slide_menu_drive_mode_tv);
        TextViewExt theme = findViewById(R.id.view_slide_menu_theme_tv);
        TextViewExt videoConverter = findViewById(R.id.view_slide_menu_video_converter_tv);
        TextViewExt audioConverted = findViewById(R.id.view_slide_menu_audio_converted_tv);
        TextViewExt upgrade = findViewById(R.id.view_slide_menu_upgrade_tv);
        TextViewExt rate = findViewById(R.id.view_slide_menu_rate_tv);
        TextViewExt feedback = findViewById(R.id.view_slide_menu_feedback_tv);
        TextViewExt share = findViewById(R.id.view_slide_menu_share_tv);
        TextViewExt policy = findViewById(R.id.view_slide_menu_policy_tv);
        versionText = findViewById(R.id.view_slide_menu_version_tv);
        TextViewExt ads = findViewById(R.id.view_slide_menu_ads_tv);
        TextViewExt ig = findViewById(R.id.view_slide_menu_ig_tv);
        background = findViewById(R.id.view_slide_menu_ivBg);
        overlay = findViewById(R.id.view_slide_menu_overlay);
        TextViewExt tvTitle = findViewById(R.id.view_slide_menu_tvTitle);
        TextViewExt tvHeadset = view.findViewById(R.id.view_slide_menu_tvHeadset);
        TextViewExt tvScreen = view.findViewById(R.id.view_slide_menu_tvScreen);
        headsetSwitch = view.findViewById(R.id.view_slide_menu_swHeadset);
        screenSwitch = view.findViewById(R.id.view_slide_menu_swScreen);
        // SRC_IN keeps each icon's shape and replaces its colour with the accent colour.
        artistIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        folderIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        videoIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        alarmIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        driveModeIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        themeIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        videoConverterIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        audioConvertedIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        upgradeIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        rateIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        feedbackIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        shareIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        policyIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        versionIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        adsIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        igIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        // Before waitForServices has filled activity, settings and service, toggling changes only
        // the switch and nothing is saved.
        headsetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(activity == null || settings == null || service == null)
                    return;
                settings.setAutoPlay(b);
            }
        });

        screenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(activity == null || settings == null || service == null)
                    return;
                // This switch writes the muted setting and then passes that same stored value to
                // the activity's keep-screen-on call, so the screen state follows the saved
                // setting.
                settings.setMuted(b);
                activity.setScreenKeepOn(settings.muted);
            }
        });

        // Shows a label followed by ": " and the version name, or nothing after the colon if the
        // lookup failed.
        versionText.setText(getContext().getString(R.string.slide_menu_version) + ": " + getVersionName(getContext()));

        view.findViewById(R.id.view_slide_menu_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text holds a store link built from this app's package name, so it
                // stays right for any build variant.
                StringUtils.share(getContext(), "Let me recommend you this application\nhttps://play.google.com/store/apps/details?id=" + getContext().getPackageName(),
                        getContext().getString(R.string.app_name), "Choose one");
            }
        });

        view.findViewById(R.id.view_slide_menu_rate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rating dialog needs an Activity; with any other context the tap does
                // nothing.
                if (getContext() instanceof Activity)
                    RateAppDialogs.showRateStep1((Activity) getContext());
            }
        });

        view.findViewById(R.id.view_slide_menu_feedback).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto: URI limits the chooser to mail apps, and the
                // address and subject come from the extras.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@appmaker.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Support " + getContext().getString(R.string.app_name));
                // Starts only if some app can handle the intent, which avoids an
                // ActivityNotFoundException on devices without a mail client.
                if (intent.resolveActivity(getContext().getPackageManager()) != null)
                    getContext().startActivity(intent);
            }
        });

        view.findViewById(R.id.view_slide_menu_policy).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                StringUtils.openUrl(getContext(), "http://sdk.appmaker.example/android/apps/policy/apps.php?id=4");
            }
        });

        view.findViewById(R.id.view_slide_menu_video).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onVideoClicked();
            }
        });

        view.findViewById(R.id.view_slide_menu_video_converter).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onVideoConverterClicked();
            }
        });
        view.findViewById(R.id.view_slide_menu_audio_converted).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onAudioConvertedClicked();
            }
        });

        view.findViewById(R.id.view_slide_menu_artist).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                    listener.onArtistClicked();
            }
        });

        view.findViewById(R.id.view_slide_menu_folder).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                    listener.onFolderClicked();
            }
        });

        view.findViewById(R.id.view_slide_menu_theme).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                    listener.onThemeClicked();
            }
        });

        view.findViewById(R.id.view_slide_menu_alarm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike most items, this opens the sleep timer dialog directly and casts the
                // context to MainActivityNew.
                SleepTimerDialogs.showAlarmDialog((MainActivityNew) getContext());
            }
        });
        view.findViewById(R.id.view_slide_menu_drive_mode).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                    listener.onDriveModeClicked();
            }
        });

        // First readiness check runs one second after construction; the runnable reschedules
        // itself until it succeeds.
        handler.postDelayed(waitForServices, 1000);

        updateBackground();
        // Guarded because onAttachedToWindow also registers, and EventBus rejects registering the
        // same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }
    /**
     * With the COLOR theme style it shows the app's theme resource and hides the overlay.
     * Otherwise it loads an image file with Glide, optionally blurred, and shows the overlay at
     * the preferred strength.
     */
    public void updateBackground() {
        if (AppPrefs.getInstance2().getThemeStyle() == AppPrefs.ThemeStyle.COLOR) {
            background.setImageResource(app.getThemeBackgroundRes());
            overlay.setVisibility(GONE);
        } else {
            String path = AppPrefs.getInstance2().getCustomThemePath();
            // Falls back to the normal theme image when the custom path is empty or points to a
            // missing file.
            if (TextUtils.isEmpty(path) || ! (new File(path).exists()))
                path = AppPrefs.getInstance2().getNormalThemePath();

            // If the chosen file is missing, no image is loaded and the previous background stays,
            // but the overlay below is still applied.
            if (new File(path).exists()) {
                // A blur level of 0 loads the image unchanged; any other value is passed to
                // BlurTransformation.
                if (AppPrefs.getInstance2().getThemeImageBlur() == 0) {
                    com.bumptech.glide.Glide.with(getContext())
                            .load(path)
                            .into(new com.bumptech.glide.request.target.CustomTarget<Drawable>() {
                                @Override
                                public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                                    ImageUtils.setDrawableSafely(drawable, background);
                                }

                                // Nothing is done when Glide clears the request, so the last
                                // drawable stays on screen.
                                @Override
                                public void onLoadCleared(Drawable drawable) {

                                }
                            });
                } else {
                    com.bumptech.glide.Glide.with(getContext())
                            .load(path)
                            .apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(new BlurTransformation(AppPrefs.getInstance2().getThemeImageBlur())))
                            .into(new com.bumptech.glide.request.target.CustomTarget<Drawable>() {
                                @Override
                                public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                                    ImageUtils.setDrawableSafely(drawable, background);
                                }

                                @Override
                                public void onLoadCleared(Drawable drawable) {

                                }
                            });
                }
            }
            // The overlay preference is a percentage; for example 40 gives alpha 40 / 100f = 0.4.
            overlay.setAlpha(AppPrefs.getInstance2().getThemeImageOverlay() / 100f);
            overlay.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Adds extra app rows to the menu list. Each of the two sections is wrapped in its own try, so
     * a failure in the first does not stop the second.
     */
    public void populateMenuItems() {
        try {
            // When the list has entries, one MoreAppItemView row per entry is appended and the
            // section header is shown; an empty list hides the header.
            if(BaseConfig.getInstance().getList_ig_games().size() > 0) {
                for (BaseConfig.ig_games item : BaseConfig.getInstance().getList_ig_games()) {
                    MoreAppItemView v = new MoreAppItemView(getContext());
                    v.setItem(item);
                    menuContainer.addView(v);
                }
                igContainer.setVisibility(VISIBLE);
            } else
                igContainer.setVisibility(GONE);
        }
        catch (Exception e) {}

        try {
            BaseConfig.getInstance().initMoreApps();
            // The ads line and header are taken out and, when there are more-apps entries,
            // re-added at the end of the list, so they sit directly above the rows appended after
            // them; removing a child that is not present does nothing.
            menuContainer.removeView(adsContainer);
            menuContainer.removeView(adsLine);
            if (BaseConfig.getInstance().getMore_apps().size() > 0) {
                menuContainer.addView(adsLine);
                menuContainer.addView(adsContainer);
                for (BaseConfig.more_apps item : BaseConfig.getInstance().getMore_apps()) {
                    MoreAppItemView v = new MoreAppItemView(getContext());
                    v.setItem(item);
                    menuContainer.addView(v);
                }
            }
        }
        catch (Exception e) { }
    }

    /**
     * ThreadMode.MAIN delivers events on the UI thread, so updateBackground may touch views here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ArtworkInfo message) {
        try {
            // Only the theme-change key has an effect; other keys are ignored. A null key makes
            // the String switch throw, and the catch swallows it.
            switch (message.getKey()) {
                case "action_change_theme":
                    updateBackground();
                    break;
            }
        }
        catch (Exception ex) { }
    }
    /**
     * Shows at most one tutorial per call. The theme tip goes first, and its refresh callback
     * calls this method again, so once that tip is finished the alarm tip can follow; the alarm
     * tip has no callback and ends the chain.
     */
    public void showTutorial() {
        if (! (getContext() instanceof MainActivityNew))
            return;
        if (TutorialManager.getInstance().shouldShowTutorial("slide_menu_theme")) {
            ((MainActivityNew)getContext()).getTutorialView().showTutorial(themeIcon, getContext().getString(R.string.tutorial_msg_slide_menu_theme),
                    "slide_menu_theme", new Refreshable() {
                @Override
                public void refresh() {
                    showTutorial();
                }
            });
        }
        else if (TutorialManager.getInstance().shouldShowTutorial("slide_menu_alarm")) {
            ((MainActivityNew)getContext()).getTutorialView().showTutorial(alarmIcon, getContext().getString(R.string.tutorial_msg_slide_menu_alarm),
                    "slide_menu_alarm", null);
        }
    }
    /**
     * Returns early if the container was not found. A purchased premium upgrade hides the row;
     * otherwise the row's click is routed to the listener and its visibility is left as the layout
     * set it.
     */
    public void updateUpgradeButton() {
        if (upgradeContainer == null)
            return;

        if (AppPrefs.getInstance2().isPurChase("upgrade_premium"))
            upgradeContainer.setVisibility(GONE);
        else {
            upgradeContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onUpgradeClicked();
                }
            });
        }
    }

    /**
     * Replaces any earlier listener; passing null turns off every listener-routed item.
     */
    public void setSlideMenuListener(SlideMenuListener listener) { this.listener = listener; }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers again after a detach and re-attach, since onDetachedFromWindow unregisters.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before the superclass call so no theme event reaches a detached view.
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }
}
