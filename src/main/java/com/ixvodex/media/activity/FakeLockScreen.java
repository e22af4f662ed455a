/*
 * Shows a full-screen music player over the keyguard, with a clock, date, sleep timer, playback
 * controls, a seek bar, the album art and a second page of lyrics. onCreate builds the two pager
 * pages, wires the buttons to the MediaPlaybackService taken from PlayerManager and starts the
 * screen dimmed. onPostCreate then starts a one-second main-thread tick that refreshes the clock,
 * timer, progress and idle dimming, until onDestroy stops it. Play and pause broadcasts,
 * registered between onStart and onStop, update the title, art, lyrics and disc-arm angle.
 * Dragging the page upward by more than a third of the screen height finishes the activity.
 */
package com.ixvodex.media.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;

import app.util.Logger;
import app.text.StringUtils;
import app.concurrent.BlurTransformation;
import app.concurrent.ImageUtils;
import app.dialog.AppPrefs;
import app.theme.WallpaperActivity;
import app.util.ScreenUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.alnolor.base.model.BaseTypeface;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.model.AppSettings;
import com.ixvodex.media.view.LyricsClickListener;
import com.ixvodex.media.view.LyricsPanel;
import com.ixvodex.media.view.RotateAlbumView;
import com.ixvodex.media.view.VPFixed;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.Calendar;

public class FakeLockScreen extends WallpaperActivity {
    /**
     * Y of the last ACTION_DOWN, which onSlideTouch measures each later move and release against.
     */
    private float touchStartY;
    private TextView slideText;
    private ImageView slideIcon;
    private RelativeLayout moveLayout;
    /**
     * Id of the last track passed to setAlbumArt, used there to skip a repeat load of the same
     * track.
     */
    private long currentSongId;

    private ImageView backgroundImage;
    private App musicApp;
    /**
     * Seconds of idleness counted by the tick; the screen dims when it reaches 4. Starting at 10
     * (and being set back to 10 on touch down) keeps it past 4, so only a release, which sets it
     * to 0, starts a new countdown.
     */
    private int idleCounter = 10;

    private Handler updateHandler;
    /**
     * Runs once a second on the main looper and reposts itself for as long as updateHandler is
     * non-null; onDestroy clears the handler so the chain ends.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {

            if (lockView.timerText != null) {
                // Timer text has three cases: no timer set (0) gives empty text; an expired timer
                // shows the last-one message only if isTimerTurnOff() is set; otherwise the
                // remaining milliseconds are shown divided by 1000.
                if (AppPrefs.getInstance2().getTimerTurnOffTime() == 0L) {
                    lockView.timerText.setText("");
                } else if (AppPrefs.getInstance2().getTimerTurnOffTime() <= System.currentTimeMillis()) {
                    if (AppPrefs.getInstance2().isTimerTurnOff()) {
                        lockView.timerText.setText(getString(R.string.alarm_last_one_timer));
                    } else {
                        lockView.timerText.setText("");
                    }
                } else {
                    lockView.timerText.setText(getString(R.string.alarm_timer) + ": " + StringUtils.formatDuration((AppPrefs.getInstance2().getTimerTurnOffTime() - System.currentTimeMillis()) / 1000L));
                }
            }

            // Dim the screen once the user has been idle for a few ticks
            try {
                // After a release sets the counter to 0, the fourth tick makes it 4, so the screen
                // goes to brightness 0 about four seconds later. It fires only on the exact value,
                // so the later ticks do not set it again.
                idleCounter++;
                if (idleCounter == 4) {
                    if (window == null) {
                        window = getWindow();
                    }
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.screenBrightness = 0;
                    window.setAttributes(layoutParams);
                }
            } catch (Exception e) {
            }

            try {
                lockView.timeText.setText(StringUtils.formatDate(System.currentTimeMillis(), "kk:mm"));
                lockView.dateText.setText(getDayOfWeekName() + ", " + getMonthName() + " - " + getDayOfMonth());
            } catch (Exception e) {
            }
            try {
                if (player != null) {
                    currentTimeView.setText(StringUtils.formatDuration(player.getPosition() / 1000L));
                    // Progress is in thousandths of the duration, e.g. position 90000 and duration
                    // 180000 give 500. A zero duration throws an ArithmeticException, which the
                    // catch swallows, skipping the rest of the block.
                    seekBar.setProgress((int) (player.getPosition() * 1000L / player.getDuration()));
                    totalTimeView.setText(StringUtils.formatDuration(player.getDuration() / 1000L));
                }
            } catch (Exception e) {
            }

            if (updateHandler != null) {
                updateHandler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Playback service fetched once in onCreate; every control checks it for null or runs inside a
     * try, because it can be missing.
     */
    private MediaPlaybackService player = null;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageView playPauseButton;
    private ImageView prevButton;
    private ImageView nextButton;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    private SeekBar seekBar;
    /**
     * Cached window; the tick fetches it again if it is null.
     */
    private Window window;


    private VPFixed viewPager;

    /**
     * Page 0 of the pager: track name, artist, rotating album image and the disc arm.
     */
    private RotateAlbumView lockView;
    /**
     * Page 1 of the pager: the lyrics panel.
     */
    private LyricsPanel playerView;

    /**
     * On a playing broadcast, swaps in the pause icon and reloads the title, artist, art and
     * lyrics for the service's current audio id from DataHolderNew. Any failure, such as a null
     * player, is swallowed, and the disc arm is still moved into place.
     */
    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playPauseButton != null)
                playPauseButton.setImageResource(R.drawable.ext_ic_media_pause);


            try {
                AudioData audioData = DataHolderNew.listMusicById.get(player.getAudioId());
                if (audioData != null) {
                    lockView.nameText.setText(audioData.getDisplayName());
                    lockView.artistText.setText(audioData.getArtist());
                    // reload is false but anim is true, so setAlbumArt's skip check never matches
                    // here and the album image starts rotating again.
                    setAlbumArt(audioData, false, true);
                    playerView.loadLyrics(player);
                }
            } catch (Exception e) {

            }
            rotateAlbumArt(true);
        }
    };

    /**
     * On a paused broadcast, shows the play icon, stops the album spin and swings the disc arm
     * back to its resting angle.
     */
    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playPauseButton != null)
                playPauseButton.setImageResource(R.drawable.ext_ic_media_play);

            lockView.albumImage.clearAnimation();
            rotateAlbumArt(false);
        }
    };

    /**
     * Animates the disc arm over 1200 ms to 0 degrees while playing or to -45 degrees when paused.
     * It returns quietly if the arm view is absent.
     */
    private void rotateAlbumArt(boolean isPlaying) {
        if (lockView.discQueImage == null) return;
        float targetRotation = isPlaying ? 0f : -45f;
        lockView.discQueImage.animate().rotation(targetRotation).setDuration(1200).start();
    }

    private String getDayOfMonth() {
        return "" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Maps Calendar's day of week to a localized string resource; any other value, or a failure,
     * gives "N/A".
     */
    private String getDayOfWeekName() {
        try {
            switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    return getString(R.string.lock_screen_main_day_of_week_cn);
                case Calendar.MONDAY:
                    return getString(R.string.lock_screen_main_day_of_week_t2);
                case Calendar.TUESDAY:
                    return getString(R.string.lock_screen_main_day_of_week_t3);
                case Calendar.WEDNESDAY:
                    return getString(R.string.lock_screen_main_day_of_week_t4);
                case Calendar.THURSDAY:
                    return getString(R.string.lock_screen_main_day_of_week_t5);
                case Calendar.FRIDAY:
                    return getString(R.string.lock_screen_main_day_of_week_t6);
                case Calendar.SATURDAY:
                    return getString(R.string.lock_screen_main_day_of_week_t7);
            }
        } catch (Exception e) {
        }
        return "N/A";
    }

    /**
     * Maps Calendar's zero-based month to one of twelve string resources, with "N/A" as the
     * fallback.
     */
    private String getMonthName() {
        try {
            switch (Calendar.getInstance().get(Calendar.MONTH)) {
                case Calendar.JANUARY:
                    return getString(R.string.lock_screen_main_month_1);
                case Calendar.FEBRUARY:
                    return getString(R.string.lock_screen_main_month_2);
                case Calendar.MARCH:
                    return getString(R.string.lock_screen_main_month_3);
                case Calendar.APRIL:
                    return getString(R.string.lock_screen_main_month_4);
                case Calendar.MAY:
                    return getString(R.string.lock_screen_main_month_5);
                case Calendar.JUNE:
                    return getString(R.string.lock_screen_main_month_6);
                case Calendar.JULY:
                    return getString(R.string.lock_screen_main_month_7);
                case Calendar.AUGUST:
                    return getString(R.string.lock_screen_main_month_8);
                case Calendar.SEPTEMBER:
                    return getString(R.string.lock_screen_main_month_9);
                case Calendar.OCTOBER:
                    return getString(R.string.lock_screen_main_month_10);
                case Calendar.NOVEMBER:
                    return getString(R.string.lock_screen_main_month_11);
                case Calendar.DECEMBER:
                    return getString(R.string.lock_screen_main_month_12);
            }
        } catch (Exception e) {
        }
        return "N/A";
    }

    /**
     * Handles the slide-up gesture on the root layout by moving moveLayout with the finger.
     */
    private boolean onSlideTouch(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.touchStartY = motionEvent.getY();
                // Returning true on down makes the view keep receiving the move and up events of
                // this gesture; the other cases return false.
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Finishes when the finger ends more than a third of the screen height above where
                // it went down. For example, with a height of 1800 the limit is -600, so a drag
                // from 1500 to 800 (-700) finishes, while a drag to 1000 (-500) springs back over
                // 200 ms.
                if (motionEvent.getY() - this.touchStartY < (-ScreenUtils.screenHeight) / 3) {
                    finish();
                } else {
                    moveLayout.animate().translationY(0.0f).setDuration(200).start();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float y = motionEvent.getY();
                float f = this.touchStartY;
                // Downward drags are clamped to 0, so the layout only ever moves up.
                if (y >= f) {
                    moveLayout.setTranslationY(0.0f);
                } else {
                    moveLayout.setTranslationY(y - f);
                }
                break;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                idleCounter = 0;
                break;
            case MotionEvent.ACTION_DOWN:
                // A press sets the counter past the dim threshold and sets brightness -1, which
                // hands brightness back to the system setting.
                idleCounter = 10;
                try {
                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                    layoutParams.screenBrightness = -1;
                    getWindow().setAttributes(layoutParams);
                } catch (Exception e) {
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        window = getWindow();
        // These flags let the window appear over the keyguard, turn the screen on, keep it on
        // while shown and ask for a non-secure keyguard to be dismissed.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_fake_lockscreen);

        musicApp = (App) getApplication();


        // Both pages are built in code rather than inflated by the pager; the adapter below adds
        // these same instances.
        lockView = new RotateAlbumView(this);
        lockView.setFlMainListener(new LyricsClickListener() {
            @Override
            public void onLyricsClicked() {
                try {
                    // Tapping the lyrics area on the first page slides the pager to the lyrics
                    // page.
                    viewPager.setCurrentItem(1, true);
                } catch (Exception ignored) {
                }
            }
        });

        playerView = new LyricsPanel(this);
        playerView.setFL(true);

        viewPager = findViewById(R.id.activity_fl_vp);

        LockScreenPagerAdapter adapter = new LockScreenPagerAdapter();
        viewPager.setAdapter(adapter);

        try {
            // Called with the settings DAO here, before the later calls in this method that pass
            // null.
            AppSettings.getInstance(musicApp.database.getSettingDao());
        } catch (Exception ignored) {

        }

        backgroundImage = findViewById(R.id.fragment_player_ivBg);
        slideText = findViewById(R.id.fake_lockscreen_tvSlide);
        slideText.setTypeface(BaseTypeface.getInstance().getMedium());

        slideIcon = findViewById(R.id.fake_lockscreen_ivSlide);

        // The slide-up hint animation runs until onDestroy cancels it.
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        slideIcon.startAnimation(animation);
        moveLayout = findViewById(R.id.fake_screen_rlMove);
        playPauseButton = findViewById(R.id.btnPlayPause);
        prevButton = findViewById(R.id.btnPrev);
        nextButton = findViewById(R.id.btnNext);
        shuffleButton = findViewById(R.id.fake_lockscreen_controller_btnShuffle);
        repeatButton = findViewById(R.id.btnRepeat);
        currentTimeView = findViewById(R.id.tvCurrentTime);
        currentTimeView.setTypeface(BaseTypeface.getInstance().getRegular());
        seekBar = findViewById(R.id.progressBar);
        totalTimeView = findViewById(R.id.tvTotalTime);
        totalTimeView.setTypeface(BaseTypeface.getInstance().getRegular());

        findViewById(R.id.fake_screen_rlAll).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.debug("onTouch rlAll " + event.getAction());
                return onSlideTouch(event);
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (player != null) {
                        if (player.isPlaying()) {
                            player.pause();
                        } else {
                            player.play();
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // prev and next run only when ImageUtils.canRunEverySecond() returns true, so the
                // other taps are dropped.
                if (ImageUtils.canRunEverySecond()) {
                    try {
                        if (player != null) {
                            player.prev();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ImageUtils.canRunEverySecond()) {
                    try {
                        if (player != null) {
                            player.next();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Toggles between mode 0 and 1, writing the new value to AppSettings and to
                    // the service, then swaps the icon. The widgets are refreshed even if the
                    // toggle throws.
                    if (AppSettings.getInstance(null).shuffleMode != 0) {
                        AppSettings.getInstance(null).shuffleMode = 0;
                        player.setShuffleMode(0);
                        shuffleButton.setImageResource(2131231109);
                        Toast.makeText(activity, getString(R.string.shuffle_on_notif), Toast.LENGTH_SHORT).show();
                    } else {
                        AppSettings.getInstance(null).shuffleMode = 1;
                        player.setShuffleMode(1);
                        shuffleButton.setImageResource(2131231110);
                        Toast.makeText(activity, getString(R.string.shuffle_on_notif), Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception ignored) {
                }

                musicApp.updateWidgets();
            }
        });
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Steps the repeat mode through 0, 1, 2 and back to 0; for example 2 becomes
                    // (2 + 1) % 3 = 0 and takes the default branch.
                    int newRepeat = (AppSettings.getInstance(null).repeatMode + 1) % 3;
                    AppSettings.getInstance(null).setRepeatMode(newRepeat);
                    player.setRepeatMode(newRepeat);
                    switch (AppSettings.getInstance(null).repeatMode) {
                        case 1:
                            repeatButton.setImageResource(2131231102);
                            Toast.makeText(activity, getString(R.string.repeat_current_notif), Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            repeatButton.setImageResource(2131231101);
                            Toast.makeText(activity, getString(R.string.repeat_all_notif), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            repeatButton.setImageResource(2131231104);
                            Toast.makeText(activity, getString(R.string.repeat_off_notif), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (Exception ignored) {
                }
            }
        });

        try {
            // Sets the initial shuffle and repeat icons from the saved settings, using the same
            // mapping as the click handlers.
            if (AppSettings.getInstance(null).shuffleMode != 0) {
                shuffleButton.setImageResource(2131231110);
            } else {
                shuffleButton.setImageResource(2131231109);
            }
            switch (AppSettings.getInstance(null).repeatMode) {
                case 1:
                    repeatButton.setImageResource(2131231102);
                    break;
                case 2:
                    repeatButton.setImageResource(2131231101);
                    break;
                default:
                    repeatButton.setImageResource(2131231104);
                    break;
            }
        } catch (Exception ignored) {
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {

                    if (fromUser && player != null) {
                        // Shows the time under the thumb while dragging, using the same
                        // thousandths scale as the tick. For example, duration 180000 and progress
                        // 500 give 180000 * 500 / 1000 / 1000 = 90.
                        currentTimeView.setText(StringUtils.formatDuration(player.getDuration() * progress / 1000L / 1000L));
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    if (player != null) {
                        // The seek happens only when the drag ends, at duration times progress
                        // over 1000.
                        player.seekTo(player.getDuration() * seekBar.getProgress() / 1000L);
                    }
                } catch (Exception ignored) {
                }
            }
        });

        try {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The activity opens dimmed; the first touch down restores the system brightness.
            layoutParams.screenBrightness = 0;
            window.setAttributes(layoutParams);
        } catch (Exception e) {
        }

        player = PlayerManager.ServiceHolder.getService();

        // Lyrics are loaded even when player is null; loadLyrics receives the null as it is.
        playerView.loadLyrics(player);

        if (musicApp.currentAudio != null) {
            lockView.nameText.setText(musicApp.currentAudio.getDisplayName());
            lockView.artistText.setText(musicApp.currentAudio.getArtist());
        }
        try {
            if (player != null) {
                if (player.isPlaying()) {
                    // reload is true so the art is fetched whatever currentSongId holds; the album
                    // spins only if playback is already running.
                    setAlbumArt(musicApp.currentAudio, true, true);
                    playPauseButton.setImageResource(R.drawable.ext_ic_media_pause);
                } else {
                    setAlbumArt(musicApp.currentAudio, true, false);
                    lockView.albumImage.clearAnimation();
                }
            }
        } catch (Exception ignored) {
        }

        // Delayed 400 ms so the album image has been laid out and reports a real width and height
        // before the arm is sized from them.
        lockView.albumImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (lockView.discQueImage == null || lockView.discQueImage.getVisibility() == android.view.View.GONE)
                    return;
                try {
                    float sdkScreenWidth = 788;
                    float sdkScreenHeight = 789;
                    float actualScreenWidth = (float) lockView.albumImage.getWidth();
                    float actualScreenHeight = (float) lockView.albumImage.getHeight();

                    // The fixed arm size of 371 by 336 is scaled by the album image's measured
                    // size over 788 by 789. For example, a 394 by 394 image gives ratios of about
                    // 0.5 and 0.499, so the arm becomes about 185 by 167.
                    float widthRatio = actualScreenWidth / sdkScreenWidth;
                    float heightRatio = actualScreenHeight / sdkScreenHeight;


                    // Scale the fixed disc arm size to the album image
                    float scaleViewWidth = 371 * widthRatio;
                    float scaleViewHeight = 336 * heightRatio;

                    // Apply to the ImageView's layout params
                    lockView.discQueImage.getLayoutParams().width = (int) scaleViewWidth;
                    lockView.discQueImage.getLayoutParams().height = (int) scaleViewHeight;


                    // The pivot sits at 76% of the width and 27% of the height, and the arm starts
                    // at -45 degrees, which is the angle rotateAlbumArt uses for paused.
                    lockView.discQueImage.setPivotX(lockView.discQueImage.getLayoutParams().width * 76 / 100f);
                    lockView.discQueImage.setPivotY(lockView.discQueImage.getLayoutParams().height * 27 / 100f);
                    lockView.discQueImage.setRotation(-45);
                    lockView.discQueImage.requestLayout();
                    lockView.discQueImage.setVisibility(android.view.View.VISIBLE);
                    // The arm is shown only now, once it has been sized, and is rotated to 0 if
                    // music is already playing.
                    if (player != null && player.isPlaying()) {
                        rotateAlbumArt(true);
                    }
                } catch (Exception e) {
                    Logger.error("player ivAlbum set: " + e.getMessage());
                }
            }
        }, 400);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (slideIcon != null) {
            // Cancels the slide hint animation and removes every pending tick.
            slideIcon.getAnimation().cancel();
            slideIcon.clearAnimation();
        }

        if (updateHandler != null) {
            updateHandler.removeCallbacksAndMessages(null);
            // Nulling the handler also stops a tick that is already running from posting itself
            // again.
            updateHandler = null;
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The tick starts here, once onCreate has assigned every view it touches.
        updateHandler = new Handler(Looper.getMainLooper());
        updateHandler.post(updateRunnable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Receivers are registered only while the activity is started; onStop unregisters them and
        // swallows errors.
        LocalBroadcastManager.getInstance(activity).registerReceiver(playReceiver, new IntentFilter(MediaPlaybackService.Companion.getActionPlaying()));
        LocalBroadcastManager.getInstance(activity).registerReceiver(pauseReceiver, new IntentFilter(MediaPlaybackService.Companion.getActionPaused()));
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(playReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(pauseReceiver);
        } catch (Exception ih) {

        }
    }

    /**
     * Loads a track's art into the circular album image and a blurred copy into the background.
     * Calls with a null track are ignored.
     */
    public void setAlbumArt(final AudioData media, final boolean reload, final boolean anim) {
        if (media == null) return;
        try {
            // A load is skipped only when reload and anim are both false and the id matches the
            // one last loaded.
            if (!reload && currentSongId == media.getId() && !anim) {
                return;
            }

            currentSongId = media.getId();

            BaseRequestOptions coverRequest, blurRequest;
            // Source order: the track's album-art string if it is non-empty. Otherwise, on Android
            // Q and up, a 256 by 256 thumbnail from the content resolver, with a null or recycled
            // bitmap treated as a failure. Otherwise, and on any failure, the file from
            // ImageUtils.getAudioThumbnailFile.
            if (TextUtils.isEmpty(media.getAlbumArt())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        Bitmap bitmap = activity.getContentResolver().loadThumbnail(Uri.parse(media.getUri()), new Size(256, 256), null);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            coverRequest = Glide.with(activity).load(bitmap);
                            blurRequest = Glide.with(activity).load(bitmap);
                        } else {
                            throw new RuntimeException("bitmap error");
                        }
                    } catch (Exception e) {
                        coverRequest = Glide.with(activity).load(ImageUtils.getAudioThumbnailFile(media.getId()));
                        blurRequest = Glide.with(activity).load(ImageUtils.getAudioThumbnailFile(media.getId()));
                    }
                } else {
                    coverRequest = Glide.with(activity).load(ImageUtils.getAudioThumbnailFile(media.getId()));
                    blurRequest = Glide.with(activity).load(ImageUtils.getAudioThumbnailFile(media.getId()));
                }

            } else {
                coverRequest = Glide.with(activity).load(media.getAlbumArt());
                blurRequest = Glide.with(activity).load(media.getAlbumArt());
            }

            ((RequestBuilder) ((RequestBuilder) coverRequest.diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true)).apply(RequestOptions.circleCropTransform().placeholder(R.drawable.ic_disc))).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                    if (lockView.albumImage != null) {
                        lockView.albumImage.setImageDrawable(drawable);
                        if (anim) {
                            lockView.albumImage.startRotation();
                        }
                    }
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {

                }
            });

            ((RequestBuilder) ((RequestBuilder) blurRequest.diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true)).apply(RequestOptions.bitmapTransform(new BlurTransformation()).placeholder(R.drawable.ic_disc))).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                    if (backgroundImage != null) {
                        backgroundImage.setImageDrawable(drawable);
                    }

                }

                @Override
                public void onLoadCleared(Drawable placeholder) {

                }
            });


        } catch (Exception e) {
            Logger.error("setAlbumArt", e);
        }
    }

    /**
     * Two fixed pages; position 0 gives lockView and any other position gives playerView.
     */
    class LockScreenPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The page views are long-lived instances, so they must come out of the container here
            // before instantiateItem can add them again.
            container.removeView((View) object);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view;
            if (position == 0) {
                view = lockView;
            } else {
                view = playerView;
            }
            container.addView(view);
            return view;
        }
    }
}
