/*
 * Hosts a video player inside a layout, with a TextureView for the picture and an overlay holding
 * a title, a button that toggles playback, a seek bar, and elapsed and total time labels. The
 * MediaPlayer is created lazily when the texture's surface becomes available, and setVideoItem can
 * load a song's data only once that player exists. When preparation finishes, the view sizes the
 * texture to fit, fills in the duration, shows the controller and starts a once-a-second progress
 * loop on a main-thread handler. The same handler schedules auto-hiding of the controller.
 * Detaching from the window cancels all posted work and releases the player.
 */
package com.ixvodex.media.view;

import android.content.Context;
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

import app.util.ScreenUtils;
import app.util.Logger;
import app.text.StringUtils;
import com.alnolor.base.model.BaseTypeface;
import app.playlist.Song;
import com.ixvodex.media.app.App;
import com.ixvodex.media.service.PlayerManager.ServiceHolder;
import com.redplayer.redmusicplayer.musicplayer.R;

/**
 * Built only through the XML inflation constructor, which inflates the layout and wires the
 * listeners before any other call can reach the view.
 */
public class VideoViewConverter extends RelativeLayout {

    /**
     * Bound to the main looper, so the runnables below and the view changes they make run on the
     * UI thread.
     */
    private Handler mainHandler;
    private TextureView textureView;
    private TextView tvName;
    private ImageView playButton;
    private RelativeLayout controllerLayout;
    private AppCompatSeekBar seekBar;
    private TextView tvCurrentDuration, tvDuration;
    /**
     * Null until the first surface is available, and null again after detach; callers outside the
     * surface callbacks either check for null or sit in a try block.
     */
    private MediaPlayer mediaPlayer;
    private PlaybackCallbacks extListener;

    /**
     * Hides the controller if it is on screen. Otherwise it re-posts itself every 2400 ms and
     * keeps polling until a later run finds the controller shown.
     */
    private Runnable hideControllerRunnable = new Runnable() {
        @Override
        public void run() {
            if (controllerLayout != null && controllerLayout.isShown()) {
                controllerLayout.setVisibility(GONE);
            } else {
                mainHandler.removeCallbacks(this);
                mainHandler.postDelayed(this, 2400L);
            }
        }
    };
    /**
     * Updates the elapsed label in whole seconds and the seek bar in milliseconds, then re-posts
     * itself each second. Any exception, such as a null player after detach, ends the loop because
     * the re-post is skipped.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                tvCurrentDuration.setText(StringUtils.formatDuration(mediaPlayer.getCurrentPosition() / 1000));
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                mainHandler.postDelayed(this, 1000);
            } catch (Exception e) {
            }
        }
    };
    /**
     * Time of the last touch that found the controller already shown; used to detect a quick
     * second touch.
     */
    private long lastTouchTime = 0;
    private int position = 0;

    public VideoViewConverter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Called once from initViews after every view reference is found, since each listener
     * dereferences those fields.
     */
    private void setupListeners() {
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaPlayer == null) return;
                if (mediaPlayer.isPlaying()) {
                    // Uses the same numeric image resource as completion and surface loss.
                    playButton.setImageResource(2131231212);
                    mediaPlayer.pause();
                } else {
                    playButton.setImageResource(R.drawable.ic_pause_white_48dp);
                    mediaPlayer.start();
                    try {
                        // Starting this video pauses the playback service's own player. A failure
                        // there is ignored, so the video still plays.
                        ServiceHolder.getService().pause();
                    } catch (Exception e) {

                    }
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags seek. Progress set by progressRunnable arrives with fromUser
                // false and would otherwise seek back to the current spot on every tick.
                if (!b) return;
                if (mediaPlayer != null) mediaPlayer.seekTo(i);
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
                // A new Surface wraps each texture delivered, and the player, whether new or
                // reused, is pointed at it below so output goes to the recreated texture.
                final Surface surface = new Surface(surfaceTexture);
                try {
                    // Listeners are attached only when the player is built, so a reused player
                    // keeps its first set.
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                                try {
                                    if (what == MediaPlayer.MEDIA_ERROR_IO) {
                                        Logger.error("TextureVideoView error. File or network related operation errors.");
                                    } else if (what == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                                        Logger.error("TextureVideoView error. Bitstream is not conforming to the related coding standard or file spec.");
                                    } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                                        Logger.error("TextureVideoView error. Media server died. In this case, the application must release the MediaPlayer object and instantiate a new one.");
                                    } else if (what == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                                        Logger.error("TextureVideoView error. Some operation takes too long to complete, usually more than 3-5 seconds.");
                                    } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                                        Logger.error("TextureVideoView error. Unspecified media player error.");
                                    } else if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                                        Logger.error("TextureVideoView error. Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.");
                                    } else if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
                                        Logger.error("TextureVideoView error. The video is streamed and its container is not valid for progressive playback i.e the video's index (e.g moov atom) is not at the start of the file.");
                                    } else {
                                        Logger.error("error video player: " + what + " " + extra);
                                    }
                                } catch (Exception e) {
                                }
                                // Returning false lets MediaPlayer go on to call the completion
                                // listener, which resets the button image.
                                return false;
                            }
                        });
                        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                            @Override
                            public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {

                            }
                        });
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                playButton.setImageResource(2131231212);
                            }
                        });
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                // fit the video into a 16:9 box as wide as the screen
                                int maxWidth = ScreenUtils.screenWidth;
                                // Example: a 1080 px wide screen gives a 1080x607 box. A 640x480
                                // video gives dx 1.6875 and dy about 1.2646, and the smaller one
                                // wins. The texture becomes 809x607, so the whole frame fits
                                // without cropping.
                                int maxHeight = maxWidth * 9 / 16;

                                float dx = (float) maxWidth / mediaPlayer.getVideoWidth();
                                float dy = (float) maxHeight / mediaPlayer.getVideoHeight();
                                float rate = dx < dy ? dx : dy;
                                textureView.getLayoutParams().width = (int) (mediaPlayer.getVideoWidth() * rate);
                                textureView.getLayoutParams().height = (int) (mediaPlayer.getVideoHeight() * rate);
                                Logger.debug("tv layout params: " + textureView.getLayoutParams().width + "x" + textureView.getLayoutParams().height);
                                tvDuration.setText(StringUtils.formatDuration(VideoViewConverter.this.mediaPlayer.getDuration() / 1000));
                                // The seek bar range is the duration in milliseconds, matching the
                                // millisecond progress and seekTo values.
                                seekBar.setMax(VideoViewConverter.this.mediaPlayer.getDuration());
                                showController(false);
                                // Removing before posting keeps a single progress loop when the
                                // player is prepared again for another item.
                                mainHandler.removeCallbacks(progressRunnable);
                                mainHandler.post(progressRunnable);
                            }
                        });
                    }
                    mediaPlayer.setSurface(surface);
                    // The external listener learns here that the player exists, which is the point
                    // from which setVideoItem can load media.
                    if (extListener != null) extListener.onPlay();
                } catch (Exception e) {
                    Logger.error("error set up mediaplayer: " + e.getMessage());
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                try {
                    // Playback is paused when the texture goes away, but the player itself is kept
                    // for the next surface.
                    mediaPlayer.pause();
                    playButton.setImageResource(2131231212);
                } catch (Exception ignored) {

                }
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }

    private void initViews() {
        mainHandler = new Handler(Looper.getMainLooper());

        App app = (App) getContext().getApplicationContext();

        // Inflated without a parent and then added with match-parent params, so the inflated root
        // fills this layout.
        View rootView = RelativeLayout.inflate(getContext(), R.layout.view_video_view_converter, null);
        addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        textureView = rootView.findViewById(R.id.vvv_converter_tv);
        tvName = rootView.findViewById(R.id.vvv_converter_controller_tvName);
        tvName.setTypeface(BaseTypeface.getInstance().getRegular());
        playButton = rootView.findViewById(R.id.vvv_converter_controller_ivPlay);
        controllerLayout = rootView.findViewById(R.id.vvv_converter_controller);
        seekBar = rootView.findViewById(R.id.vvv_converter_controller_sb);
        tvCurrentDuration = rootView.findViewById(R.id.vvv_converter_controller_tvCurrentDuration);
        tvDuration = rootView.findViewById(R.id.vvv_converter_controller_tvDuration);

        setupListeners();
    }

    /**
     * Position in milliseconds, or 0 before the player is created or after it is released.
     */
    public int getCurrentDuration() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getPosition() {
        return position;
    }

    // a second touch within 500 ms while the controller is shown hides it
    public void showController(boolean touch) {
        // A non-touch call, such as the one after preparation, always shows the controller and
        // restarts the 2400 ms hide timer.
        if (!touch) {
            controllerLayout.setVisibility(VISIBLE);
            mainHandler.removeCallbacks(hideControllerRunnable);
            mainHandler.postDelayed(hideControllerRunnable, 2400L);
        } else if (!controllerLayout.isShown()) {
            controllerLayout.setVisibility(VISIBLE);
            mainHandler.removeCallbacks(hideControllerRunnable);
            mainHandler.postDelayed(hideControllerRunnable, 2400L);
        } else if (System.currentTimeMillis() - lastTouchTime < 500) {
            controllerLayout.setVisibility(GONE);
            mainHandler.removeCallbacks(hideControllerRunnable);
        } else lastTouchTime = System.currentTimeMillis();
    }

    /**
     * If no surface has arrived yet, only the title is set because the player does not exist.
     * Otherwise reset returns the player to idle so a new data source can be set, and prepareAsync
     * later leads to onPrepared.
     */
    public void setVideoItem(Song song) {
        try {
            tvName.setText(song.getDisplayName());
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(song.getData());
                mediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            Logger.error("error play video converter: " + e.getMessage());
        }
    }

    public void setVideoViewExtListener(PlaybackCallbacks listener) {
        extListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A new player is created when the surface becomes available again after re-attach.
        mainHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
