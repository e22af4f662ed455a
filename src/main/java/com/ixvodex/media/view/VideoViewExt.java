/*
 * Plays videos from the application's video list on a TextureView and runs an overlay controller
 * with play, previous, next, loop, seek and three listener-forwarding buttons. Construction
 * inflates the layout and wires every listener through w() and v(). The MediaPlayer is created in
 * the surface callback. playItemAt() hands it an entry through A(), whose asynchronous prepare
 * ends in onPrepared; there the view is sized, playback starts and the one-second progress loop
 * begins. Completion reads the loop preference to advance, repeat or stop, and release() cancels
 * the main-thread tasks together with the player.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.alnolor.base.model.BaseTypeface;
import com.ixvodex.media.app.App;
import com.ixvodex.media.service.PlayerManager;
import com.redplayer.redmusicplayer.musicplayer.R;
import app.util.ScreenUtils;
import app.util.Logger;
import app.text.StringUtils;
import app.playlist.Song;
import app.dialog.AppPrefs;

/**
 * Video player view that plays entries of the app's video list on a TextureView and drives the
 * overlay controller. The MediaPlayer is created lazily once the texture surface exists and is
 * released only by release().
 */
public class VideoViewExt extends RelativeLayout {
    /**
     * Receives onStop, onNext and onPause from the collapse, close and full-screen buttons, and
     * onPlay when a surface is attached; each call is skipped while it is null.
     */
    private PlaybackCallbacks listener;
    private ImageView collapseButton;
    private ImageView closeButton;
    private ImageView playButton;
    private ImageView prevButton;
    private ImageView nextButton;
    private RelativeLayout controller;
    /**
     * Bound to the main looper in w(), so the progress and hide tasks run on the UI thread and may
     * touch views.
     */
    private Handler handler;
    /**
     * Null until the first texture surface is available and again after release(); every use
     * checks for null or sits inside a try block.
     */
    private MediaPlayer mediaPlayer;
    private AppCompatSeekBar seekBar;
    private TextureView textureView;
    private TextView titleView, currentDurationView, durationView;
    /**
     * Every second copies the playback position in milliseconds to the seek bar and, divided by
     * 1000, to the elapsed-time label, then reposts itself. If any call throws, for example on a
     * null player, the repost is skipped and the loop ends until onPrepared posts it again.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            try {
                currentDurationView.setText(StringUtils.formatDuration(mediaPlayer.getCurrentPosition() / 1000));
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, 1000);
            } catch (Exception e) {
            }
        }
    };
    private ImageView fullScreenButton, loopButton;
    /**
     * Time of the last toggle tap on a visible controller, compared by showController() against a
     * 500 ms window.
     */
    private long lastToggleTime = 0L;
    /**
     * Read from the layout attribute before w() runs, so the icons, button visibility and
     * onPrepared sizing all see it; nothing in this class changes it afterwards.
     */
    private boolean fullScreen = false;
    /**
     * Set only by the second constructor, before w(); it adds horizontal seek bar padding there
     * and cuts the target width to 80 percent in onPrepared.
     */
    private boolean compact = false;
    private App app;
    /**
     * Index into app.getVideos() of the entry last accepted by playItemAt(); prev, next and
     * completion step it with wrap-around.
     */
    private int currentIndex = 0;
    /**
     * Millisecond offset that onPrepared seeks to after starting; prev and next reset it to 0.
     */
    private int startPosition = 0;
    /**
     * Hides the controller when it is showing; while the controller is hidden or not on screen, it
     * reposts itself every 2400 ms rather than stopping, until the handler's callbacks are
     * cleared.
     */
    private Runnable hideControllerTask = new Runnable() {
        @Override
        public void run() {
            if (controller != null && controller.isShown()) {
                controller.setVisibility(GONE);
            } else {
                handler.removeCallbacks(this);
                handler.postDelayed(this, 2400);
            }
        }
    };

    /**
     * The full-screen flag is read from the XML attributes before w(), so it is already set when
     * w() picks icons and button visibility.
     */
    public VideoViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.VideoViewExt);
            setAttributes(a);
        }
        w();
    }

    /**
     * compact is stored before w() because w() uses it for seek bar padding and button visibility.
     */
    public VideoViewExt(Context context, boolean isCompact) {
        super(context);
        this.compact = isCompact;

        w();
    }

    /**
     * Sets the title, then resets the player, gives it the entry's data path and prepares
     * asynchronously; playback starts later in onPrepared. Without a player only the title
     * changes. Any failure, such as an unreadable path, is logged and no prepare follows.
     */
    private void A(Song song) {
        try {
            titleView.setText(song.getDisplayName());
            if (mediaPlayer != null) {
                // reset() returns the player to the idle state, so setDataSource() is allowed even
                // while a previous video is playing or prepared.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(song.getData());
                mediaPlayer.prepareAsync();
            }
        } catch (Exception ex) {
            Logger.error("error play video: " + ex.getMessage());
        }
    }

    private void setAttributes(TypedArray a) {
        // index 0: full screen flag
        if (a.hasValue(0)) {
            fullScreen = a.getBoolean(0, false);
        }
    }

    /**
     * Installs every click, seek and surface listener; it runs last in w() because each listener
     * reads the view fields found there.
     */
    private void v() {
        // The collapse, close and full-screen buttons only forward to the listener as onStop,
        // onNext and onPause respectively; this view changes no state for them.
        collapseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onStop();
                }
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onNext();
                }
            }
        });

        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPause();
                }
            }
        });

        loopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cycles the stored loop mode 0, 1, 2 and back to 0, showing the icon for each
                // mode with the same mapping w() uses at startup; a stored value outside 0 to 2
                // matches no case, so the tap changes nothing.
                switch (AppPrefs.getInstance2().getLoopTypeVideoPlayer()) {
                    case 0:
                        AppPrefs.getInstance2().setLoopTypeVideoPlayer(1);
                        loopButton.setImageResource(R.drawable.ic_loop_one_white_24dp);
                        break;
                    case 1:
                        AppPrefs.getInstance2().setLoopTypeVideoPlayer(2);
                        loopButton.setImageResource(R.drawable.ic_pause_white_24dp);
                        break;
                    case 2:
                        AppPrefs.getInstance2().setLoopTypeVideoPlayer(0);
                        loopButton.setImageResource(R.drawable.ic_loop_white_24dp);
                        break;
                }
            }
        });

        // Chooses pause or start from the player's own state, not from the icon, and does nothing
        // before the first surface has created a player.
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaPlayer == null) {
                    return;
                }

                if (mediaPlayer.isPlaying()) {
                    playButton.setImageResource(R.drawable.ic_play_white_48dp);

                    mediaPlayer.pause();
                } else {
                    playButton.setImageResource(R.drawable.ic_pause_white_48dp);

                    mediaPlayer.start();
                    // Starting the video also pauses the service held by
                    // PlayerManager.ServiceHolder; a missing service or any exception from it is
                    // ignored.
                    try {
                        PlayerManager.ServiceHolder.getService().pause();
                    } catch (Exception e) {
                    }
                }
            }
        });

        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Steps back, wrapping from the first item to the last. With an empty list this
                // gives -1, which the clamp below turns into 0; playItemAt() then ignores it.
                if (currentIndex == 0) {
                    currentIndex = app.getVideos().size() - 1;
                } else {
                    currentIndex--;
                }

                if (currentIndex < 0) {
                    currentIndex = 0;
                }

                startPosition = 0;

                playItemAt(currentIndex, startPosition);
            }
        });

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps forward, wrapping from the last item to the first. Out-of-range results
                // are dropped by playItemAt().
                if (currentIndex == app.getVideos().size() - 1) {
                    currentIndex = 0;
                } else {
                    currentIndex++;
                }

                startPosition = 0;

                playItemAt(currentIndex, startPosition);
            }
        });

        // Only user drags (the boolean is true) seek. The progress task's own setProgress calls
        // also reach this listener, and the flag stops them from seeking to the position they just
        // read. Values are milliseconds, because onPrepared sets the maximum to the duration.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b && mediaPlayer != null) {
                    mediaPlayer.seekTo(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                Logger.debug("onSurfaceTextureAvailable " + i + "x" + i1 + " " + fullScreen);
                // Each available surface wraps the new SurfaceTexture in a Surface and attaches it
                // to the player, creating the player first when none exists; playback itself is
                // started by onPrepared, not here.
                Surface surface = new Surface(surfaceTexture);
                try {
                    // Listeners are installed only when the player is first created. After release() the
                    // next available surface builds a fresh player.
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();

                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer player, int what, int extra) {
                                try {
                                    //What 	Value 	Description
                                    //MEDIA_ERROR_IO 	-1004 	File or network related operation errors.
                                    //MEDIA_ERROR_MALFORMED 	-1007 	Bitstream is not conforming to the related coding standard or file spec.
                                    //MEDIA_ERROR_SERVER_DIED 	100 	Media server died. In this case, the application must release the MediaPlayer object and instantiate a new one.
                                    //MEDIA_ERROR_TIMED_OUT 	-110 	Some operation takes too long to complete, usually more than 3-5 seconds.
                                    //MEDIA_ERROR_UNKNOWN 	1 	Unspecified media player error.
                                    //MEDIA_ERROR_UNSUPPORTED 	-1010 	Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.
                                    //MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK 	200 	The video is streamed and its container is not valid for progressive playback i.e the video's index (e.g moov atom) is not at the start of the file.

                                    if (what == -1004) {
                                        Logger.error("TextureVideoView error. File or network related operation errors.");
                                    } else if (what == -1007) {
                                        Logger.error("TextureVideoView error. Bitstream is not conforming to the related coding standard or file spec.");
                                    } else if (what == 100) {
                                        Logger.error("TextureVideoView error. Media server died. In this case, the application must release the MediaPlayer object and instantiate a new one.");
                                    } else if (what == -110) {
                                        Logger.error("TextureVideoView error. Some operation takes too long to complete, usually more than 3-5 seconds.");
                                    } else if (what == 1) {
                                        Logger.error("TextureVideoView error. Unspecified media player error.");
                                    } else if (what == -1010) {
                                        Logger.error("TextureVideoView error. Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.");
                                    } else if (what == 200) {
                                        Logger.error("TextureVideoView error. The video is streamed and its container is not valid for progressive playback i.e the video's index (e.g moov atom) is not at the start of the file.");
                                    } else {
                                        Logger.error("error video player: " + what + " " + extra);
                                    }
                                } catch (Exception e) {
                                }
                                // Returning false marks the error as unhandled, which makes
                                // MediaPlayer call the completion listener next, so an error runs
                                // the same loop-mode logic as a finished video.
                                return false;
                            }
                        });

                        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                            @Override
                            public void onBufferingUpdate(MediaPlayer player, int percent) {

                            }
                        });

                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                // When the turn-off timer preference is set, completion stops the
                                // application instead of applying the loop mode.
                                if (AppPrefs.getInstance2().isTimerTurnOff()) {
                                    ((App) getContext().getApplicationContext()).stopApp();
                                } else {

                                    //Repeat
                                    switch (AppPrefs.getInstance2().getLoopTypeVideoPlayer()) {
                                        // An unknown loop mode falls through to mode 0. Example
                                        // with three videos: at index 2 completion wraps to 0, at
                                        // index 0 it moves to 1; playItemAt() then prepares that
                                        // entry from 0 ms.
                                        default:
                                        case 0:
                                            if (currentIndex == app.getVideos().size() - 1) {
                                                currentIndex = 0;
                                            } else {
                                                currentIndex++;
                                            }

                                            playItemAt(currentIndex, 0);
                                            break;
                                        case 1:
                                            // Mode 1 replays the same video from the start without
                                            // preparing again, and pauses the service just as the
                                            // play button does.
                                            mediaPlayer.seekTo(0);
                                            mediaPlayer.start();

                                            try {
                                                PlayerManager.ServiceHolder.getService().pause();
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 2:
                                            // Mode 2 leaves playback stopped and only switches the
                                            // button to the play icon.
                                            playButton.setImageResource(R.drawable.ic_play_white_48dp);
                                            break;
                                    }
                                }
                            }
                        });

                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer player) {
                                // Full screen swaps in screen height by screen width as the target
                                // box; otherwise the box is the screen width, or 80 percent of it
                                // when compact, with a 16:9 height. The smaller scale factor fits
                                // the whole video inside the box. Example: a 1080-wide screen not
                                // in full screen gives a 1080 by 607 box; a 1920 by 1080 video
                                // scales by 0.5625 and about 0.5620, the smaller wins, and the
                                // view becomes roughly 1079 by 607.
                                int width = fullScreen ? ScreenUtils.screenHeight : (compact ? (ScreenUtils.screenWidth * 80 / 100) : ScreenUtils.screenWidth);
                                int height = fullScreen ? ScreenUtils.screenWidth : (width * 9 / 16);
                                float widthScale = (float) width / player.getVideoWidth();
                                float heightScale = (float) height / player.getVideoHeight();
                                float scale = widthScale < heightScale ? widthScale : heightScale;
                                textureView.getLayoutParams().width = (int) (scale * player.getVideoWidth());
                                textureView.getLayoutParams().height = (int) (scale * player.getVideoHeight());
                                Logger.debug("tv layout params: " + textureView.getLayoutParams().width + "x" + textureView.getLayoutParams().height);
                                // Starts first and then seeks to startPosition, which is 0 after
                                // prev, next and completion and the caller's offset after
                                // playItemAt().
                                player.start();
                                player.seekTo(startPosition);
                                playButton.setImageResource(R.drawable.ic_pause_white_48dp);
                                // The duration is in milliseconds: the label shows whole seconds,
                                // while the seek bar maximum stays in milliseconds to match the
                                // progress task and seekTo().
                                durationView.setText(StringUtils.formatDuration(mediaPlayer.getDuration() / 1000));
                                seekBar.setMax(mediaPlayer.getDuration());

                                // Shows the controller and arms the 2400 ms auto-hide.
                                showController(false);

                                // Removing before posting keeps a single progress loop even when
                                // prepare completes repeatedly.
                                handler.removeCallbacks(progressTask);
                                handler.post(progressTask);

                                try {
                                    PlayerManager.ServiceHolder.getService().pause();
                                } catch (Exception e) {
                                }
                            }
                        });
                    }

                    // Attaching runs for both a new and an existing player, so a re-created
                    // texture is given the existing player.
                    mediaPlayer.setSurface(surface);

                    if (listener != null) {
                        listener.onPlay();
                    }

                } catch (Exception ex) {
                    Logger.error("error set up mediaplayer: " + ex.getMessage());
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
                Logger.debug("onSurfaceTextureSizeChanged " + i + "x" + i1 + " " + fullScreen);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                Logger.info("onSurfaceTextureDestroyed  " + fullScreen);
                try {
                    // A destroyed texture pauses the player and resets the icon, while the player
                    // itself is kept for the next surface. Returning false tells TextureView not
                    // to release the SurfaceTexture itself.
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.ic_play_white_48dp);
                } catch (Exception e) {
                }
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }

    /**
     * Creates the main-thread handler and fetches the App, inflates the layout into this view at
     * full size and looks up the child views. It then sets the initial icons and button visibility
     * from the loop preference and the flags, and installs the listeners through v().
     */
    private void w() {
        handler = new Handler(Looper.getMainLooper());
        app = (App) getContext().getApplicationContext();
        View v = inflate(getContext(), R.layout.view_video_view_ext, null);
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        textureView = v.findViewById(R.id.vvv_ext_tv);
        titleView = v.findViewById(R.id.vvv_ext_controller_tvName);
        titleView.setTypeface(BaseTypeface.getInstance().getRegular());
        collapseButton = v.findViewById(R.id.vvv_ext_controller_ivCollapse);
        closeButton = v.findViewById(R.id.vvv_ext_controller_ivClose);
        playButton = v.findViewById(R.id.vvv_ext_controller_ivPlay);
        prevButton = v.findViewById(R.id.vvv_ext_controller_ivPrev);
        nextButton = v.findViewById(R.id.vvv_ext_controller_ivNext);
        controller = v.findViewById(R.id.vvv_ext_controller);
        fullScreenButton = v.findViewById(R.id.vvv_ext_controller_ivFullScreen);
        loopButton = v.findViewById(R.id.vvv_ext_controller_ivLoop);
        seekBar = v.findViewById(R.id.vvv_ext_controller_sb);
        if (compact) {
            seekBar.setPadding(StringUtils.dpToPx(getContext(), 10), 0, StringUtils.dpToPx(getContext(), 10), 0);
        }
        currentDurationView = v.findViewById(R.id.vvv_ext_controller_tvCurrentDuration);
        durationView = v.findViewById(R.id.vvv_ext_controller_tvDuration);

        switch (AppPrefs.getInstance2().getLoopTypeVideoPlayer()) {
            case 0:
                loopButton.setImageResource(R.drawable.ic_loop_white_24dp);
                break;
            case 1:
                loopButton.setImageResource(R.drawable.ic_loop_one_white_24dp);
                break;
            case 2:
                loopButton.setImageResource(R.drawable.ic_pause_white_24dp);
                break;
        }

        if (fullScreen) {
            fullScreenButton.setImageResource(R.drawable.ic_fullscreen_exit_white_24dp);
        } else {
            fullScreenButton.setImageResource(R.drawable.ic_fullscreen_white_24dp);
        }

        // Full screen hides both collapse and close, compact hides only collapse, and the normal
        // layout hides only close; INVISIBLE keeps their space in the layout.
        if (fullScreen) {
            collapseButton.setVisibility(INVISIBLE);
            closeButton.setVisibility(INVISIBLE);
        } else if (compact) {
            collapseButton.setVisibility(INVISIBLE);
        } else {
            closeButton.setVisibility(INVISIBLE);
        }

        v();
    }

    /**
     * Cancels every pending handler task, including the progress and hide loops, then stops,
     * releases and nulls the player. stop() throws IllegalStateException in states where stopping
     * is not allowed, such as idle; the exception is ignored so that release() still runs.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);

        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // Shows the controller; when toggling, a second tap within 500 ms hides it
    public void showController(boolean toggle) {
        // A non-toggle call, or a toggle on a hidden controller, shows it and restarts the 2400 ms
        // hide timer. On a visible controller the first tap only records the time. Example: taps
        // at 1000 ms and 1300 ms hide it and cancel the timer; taps at 1000 ms and 1700 ms just
        // move the recorded time to 1700.
        if (!toggle) {
            controller.setVisibility(VISIBLE);
            handler.removeCallbacks(hideControllerTask);
            handler.postDelayed(hideControllerTask, 2400);
        } else {
            if (!controller.isShown()) {
                controller.setVisibility(VISIBLE);
                handler.removeCallbacks(hideControllerTask);
                handler.postDelayed(hideControllerTask, 2400);
            } else {
                if (System.currentTimeMillis() - lastToggleTime < 500) {
                    controller.setVisibility(GONE);
                    handler.removeCallbacks(hideControllerTask);
                } else {
                    lastToggleTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Returns the playback position in milliseconds, or 0 when no player exists.
     */
    public int getCurrentDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getPosition() {
        return currentIndex;
    }

    public void setVideoViewExtListener(PlaybackCallbacks listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * The play icon is set even when nothing was playing, so the button shows play after any call.
     */
    public void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        if (playButton != null) {
            playButton.setImageResource(R.drawable.ic_play_white_48dp);
        }
    }

    /**
     * Positions outside the list are ignored and leave all state unchanged. Otherwise the index
     * and the start offset are stored before A() runs, because onPrepared reads startPosition and
     * completion reads currentIndex.
     */
    public void playItemAt(int position, int currentDuration) {
        if (position >= 0 && app.getVideos().size() > position) {
            currentIndex = position;
            this.startPosition = currentDuration;
            A((Song) app.getVideos().get(currentIndex));
        }
    }
}
