/*
 * Full-screen video player that resumes at the item and time passed by its caller and hands that
 * state back when leaving. In normal mode, back returns the current position and time as an OK
 * result. With the "isOverlay" extra set, back instead starts OverlayService with the same values,
 * so playback continues in a floating window. A pause reported by the player is treated as a back
 * press, playback pauses with the activity, and the view is released on destroy.
 */
package com.ixvodex.media.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import app.util.Logger;
import app.theme.WallpaperActivity;

import com.ixvodex.media.service.OverlayService;
import com.ixvodex.media.view.PlaybackCallbacks;
import com.ixvodex.media.view.VideoViewExt;
import com.redplayer.redmusicplayer.musicplayer.R;

public class VideoFullScreen extends WallpaperActivity {

    private VideoViewExt videoView;
    /**
     * Read once in onCreate; it decides which branch onBackPressed takes.
     */
    private boolean isOverlay = false;

    @Override
    public void onBackPressed() {
        if (isOverlay) {
            boolean isOk = startOverlay();
            // When overlay permission is missing, the back press is swallowed, so this screen
            // stays open while the permission screen starts.
            if (!isOk) return;
        } else {
            if (videoView != null) {
                Intent intent = new Intent();
                // The keys match the extras read in onPlay, so the caller can pass these values
                // straight back in to resume playback.
                intent.putExtra("position", videoView.getPosition());
                intent.putExtra("current", videoView.getCurrentDuration());
                setResult(RESULT_OK, intent);
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_full_screen);
        try {
            // If there are no extras, the catch leaves the flag false and back behaves normally.
            isOverlay = getIntent().getExtras().getBoolean("isOverlay", false);
        } catch (Exception e) {
            //ignore
        }
        videoView = findViewById(R.id.activity_video_full_screen_vvExt);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoView.showController(true);
            }
        });
        videoView.setVideoViewExtListener(new PlaybackCallbacks() {
            @Override
            public void onPlay() {
                try {
                    // Playback of the passed item and time starts 400 ms after onPlay. A missing
                    // key reads as 0, and missing extras are swallowed by the inner catch.
                    videoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                videoView.playItemAt(getIntent().getExtras().getInt("position"),
                                        getIntent().getExtras().getInt("current"));
                            } catch (Exception e) {
                                //ignore
                            }
                        }
                    }, 400);
                } catch (Exception e) {
                    //ignore
                }
            }

            @Override
            public void onPause() {
                // A pause from the player's controls leaves the screen (or hands off to the
                // overlay) rather than staying paused here.
                onBackPressed();
            }


            @Override
            public void onStop() {
            }

            @Override
            public void onNext() {

            }
        });
    }

    /**
     * Returns false only on API 23 and newer when overlay permission is not granted; in that case
     * it opens RequestDrawPermission instead of the service.
     */
    private boolean startOverlay() {
        // With no view there is nothing to hand off, so back simply proceeds.
        if (videoView == null) return true;
        boolean isOK = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(activity)) {
                // The activity switches to portrait before OverlayService is started with the
                // current position and time.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Logger.info("start service overlay");
                Intent intent = new Intent(activity, OverlayService.class);
                intent.putExtra("position", videoView.getPosition());
                intent.putExtra("current", videoView.getCurrentDuration());
                startService(intent);
            } else {
                isOK = false;
                Intent intent = new Intent(activity, RequestDrawPermission.class);
                startActivity(intent);
            }
        } else {
            // Before API 23 no overlay permission check is made.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Logger.info("start service overlay");
            Intent intent = new Intent(activity, OverlayService.class);
            intent.putExtra("position", videoView.getPosition());
            intent.putExtra("current", videoView.getCurrentDuration());
            startService(intent);
        }
        return isOK;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.release();
            // The field is cleared after release, so the null checks in onBackPressed and
            // startOverlay skip the released view.
            videoView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            // Pausing here stops playback whenever the activity leaves the foreground, including
            // when the overlay service takes over.
            videoView.pausePlayback();
        }
    }
}
