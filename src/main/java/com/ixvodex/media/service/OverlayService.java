/*
 * Runs a floating video player as a foreground service. On creation it adds a draggable video
 * window and an invisible anchor window, registers playback callbacks and posts a notification.
 * onStartCommand either dismisses the overlay on a "stop_service" action or stores an item
 * position and offset, then plays them one second later if nothing is playing. A pause hands the
 * current item and offset to a full-screen activity and stops the service, and onDestroy removes
 * both windows and releases the player. The static instance is set in onCreate and cleared on
 * dismissal, handoff and destroy.
 */
package com.ixvodex.media.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.ixvodex.media.activity.VideoActivity;
import com.ixvodex.media.activity.VideoFullScreen;
import com.ixvodex.media.app.App;
import com.ixvodex.media.view.VideoViewExt;
import com.ixvodex.media.view.PlaybackCallbacks;
import com.redplayer.redmusicplayer.musicplayer.R;

public class OverlayService extends Service implements View.OnTouchListener {
    /**
     * Reference to the running service, or null once it has been dismissed, handed off or
     * destroyed; other code can test it to see whether the overlay is active.
     */
    public static OverlayService instance;
    private VideoViewExt videoView;
    /**
     * Zero-size window pinned at the top-left; only its screen location is used, as the offset
     * between screen coordinates and this window manager's layout coordinates.
     */
    private View anchorView;
    private int startX;
    private int startY;
    /**
     * Set once the window has actually moved during the current gesture, so ACTION_UP can consume
     * the event and the click listener does not fire after a drag.
     */
    private boolean dragged;
    /**
     * Offset from the touch point to the view's top-left at ACTION_DOWN; adding it to later raw
     * coordinates keeps the grabbed spot under the finger.
     */
    private float dragOffsetX;
    private float dragOffsetY;
    private WindowManager windowManager;

    private App app;
    /**
     * -1 means no item has been requested through onStartCommand yet, and onPlay skips its delayed
     * replay in that case.
     */
    private int position = -1;
    private int currentDuration = 0;

    @Override
    @SuppressLint("WrongConstant")
    public void onCreate() {
        super.onCreate();
        instance = this;
        app = (App) getApplication();
        // init window manager
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // init view video
        videoView = new VideoViewExt(getApplicationContext(), true);
        // onTouch returns false for taps and moves, so the click listener below still receives
        // plain taps.
        videoView.setOnTouchListener(this);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView != null) {
                    videoView.showController(true);
                }
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // Despite its name, max holds the shorter screen side. For a 1080 by 2340 screen: 1080, so
        // the window is 864 wide and 864 * 9 / 16 = 486 high.
        int max = displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels;
        int videoWidth = max * 80 / 100;
        int videoHeight = videoWidth * 9 / 16;

        WindowManager.LayoutParams params;
        // API 26 and later require TYPE_APPLICATION_OVERLAY for windows drawn over other apps;
        // FLAG_NOT_FOCUSABLE leaves key input to the windows behind.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    videoWidth,
                    videoHeight,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT);
        } else {
            params = new WindowManager.LayoutParams(
                    videoWidth,
                    videoHeight,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT);
        }
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;
        windowManager.addView(videoView, params);

        anchorView = new View(getApplicationContext());

        WindowManager.LayoutParams paramsAnchor;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            paramsAnchor = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT);
        } else {
            paramsAnchor = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT);
        }
        paramsAnchor.gravity = Gravity.TOP | Gravity.LEFT;
        paramsAnchor.x = 0;
        paramsAnchor.y = 0;
        // Zero size keeps the anchor from covering or intercepting anything.
        paramsAnchor.width = 0;
        paramsAnchor.height = 0;
        windowManager.addView(anchorView, paramsAnchor);
        videoView.setVideoViewExtListener(new PlaybackCallbacks() {
            @Override
            public void onStop() {
            }

            @Override
            public void onPlay() {
                // When a position was supplied, asks for that item again after one second, but
                // only if playback has not already started.
                if (position != -1) {
                    videoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (videoView != null && !videoView.isPlaying()) {
                                videoView.playItemAt(position, currentDuration);
                            }
                        }
                    }, 1000);
                }
            }

            @Override
            public void onPause() {
                // Skips the handoff when the player's position is past the end of the app's video
                // list.
                if (app.getVideos().size() <= videoView.getPosition())
                    return;
                Intent intent = new Intent(getApplicationContext(), VideoFullScreen.class);
                intent.putExtra("position", videoView.getPosition());
                intent.putExtra("current", videoView.getCurrentDuration());
                intent.putExtra("isOverlay", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
                // Cleared before stopSelf so the static reference reads null as soon as the
                // full-screen activity takes over; onDestroy then removes the windows.
                OverlayService.instance = null;
                stopForeground(true);
                stopSelf();
            }

            @Override
            public void onNext() {
                // Advancing to the next item closes the overlay instead of playing on.
                dismissOverlay();
            }
        });
        Intent contentIntent = new Intent(this, VideoActivity.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification opens VideoActivity in a fresh task, clearing any existing one.
        PendingIntent pi = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE);
        // The channel ID is the app name string, the same ID the channel is created with below; on
        // API 26+ it must exist before startForeground posts the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.app_name));
        builder.setContentIntent(pi);
        builder.setSmallIcon(R.drawable.ic_app);
        builder.setContentTitle(getString(R.string.player_notification_title));
        builder.setContentText(getString(R.string.player_notification_message));
        builder.setPriority(0);
        Notification n = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.player_notification_title);
            String description = getString(R.string.player_notification_message);
            String CHANNEL_ID = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        // ID 2200 is the one dismissOverlay cancels.
        startForeground(2200, n);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        // Guarded so the windows are removed and the player released at most once.
        if (videoView != null) {
            windowManager.removeView(videoView);
            windowManager.removeView(anchorView);
            videoView.release();
            videoView = null;
            anchorView = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A "stop_service" action closes the overlay; any other start with extras only matters
        // once the video view exists.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("stop_service")) {
            dismissOverlay();
        } else if (videoView != null) {
            if(intent != null && intent.getExtras() != null) {
                // getInt yields 0 for a missing key, so absent extras mean the first item at its
                // start.
                position = intent.getExtras().getInt("position");
                currentDuration = intent.getExtras().getInt("current");
                // The one-second delay gives the player time to get ready; the isPlaying check
                // avoids restarting an item already playing.
                videoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (videoView != null && !videoView.isPlaying()) {
                            videoView.playItemAt(position, currentDuration);
                        }
                    }
                }, 1000);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels notification 2200, leaves the foreground state and stops the service; the window
     * removal and player release follow in onDestroy.
     */
    public void dismissOverlay() {
        instance = null;
        NotificationManager mNotificationService = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationService != null) {
            mNotificationService.cancel(2200);
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float x = event.getRawX();
                float y = event.getRawY();
                dragged = false;
                // getLocationOnScreen(int[] location)
                // Computes the coordinates of this view on the screen. The argument must be an array of two integers.
                // After the method returns, the array contains the x and y location in that order. These coordinates are given in pixels and
                // take into account the window's offset and translucent decor view:
                int[] location = new int[2];
                videoView.getLocationOnScreen(location);
                startX = location[0];
                startY = location[1];
                dragOffsetX = startX - x;
                dragOffsetY = startY - y;
                if (videoView != null) {
                    // Hides the controller when a touch starts; a completed tap shows it again
                    // through the click listener.
                    videoView.showController(false);
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                int[] location = new int[2];
                float x = event.getRawX();
                float y = event.getRawY();
                int newX, newY;
                // Raw coordinates are screen-based but params.x and params.y are relative to where
                // the window manager places a top-left window, which the anchor's location
                // reveals.
                anchorView.getLocationOnScreen(location);
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) videoView.getLayoutParams();
                // Example: DOWN at raw (500, 300) with the view at (100, 200) gives offset (-400,
                // -100); MOVE to (560, 340) gives (160, 240), and with the anchor at (0, 63)
                // params become (160, 177).
                newX = (int) (x + dragOffsetX);
                newY = (int) (y + dragOffsetY);

                // Movement under one pixel before any drag leaves the window in place, so a tap is
                // not counted as a drag.
                if (Math.abs(newX - startX) < 1 && Math.abs(newY - startY) < 1 && !dragged) {
                    return false;
                } else {
                    params.x = newX - location[0];
                    params.y = newY - location[1];
                    windowManager.updateViewLayout(videoView, params);
                    dragged = true;
                    return false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Returning true consumes the release after a drag, which keeps the click listener
                // from showing the controller.
                if (dragged) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
}
