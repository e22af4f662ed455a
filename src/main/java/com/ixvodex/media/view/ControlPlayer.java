/*
 * A mini player bar that shows the current track's title, artist, favorite state, cover art and a
 * progress strip, and sends play/pause and next taps to the player service. setAudio is the main
 * entry. It fills the texts and the favorite icon, then loads cover art when the track changes,
 * when reloading is forced or when the track is playing. Art loads run through loadArt. Each load
 * owns a fresh CancellationSignal and Glide target, and a result is shown only while it still
 * belongs to the newest load. setProgress resizes the strip from the screen width, and
 * startRotation and stopRotation spin or stop the art.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.Transition;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.model.Playlist;
import com.ohoussein.playpause.PlayPauseView;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.Arrays;

import androidx.core.content.ContextCompat;
import app.util.ScreenUtils;
import app.concurrent.ImageUtils;
import app.concurrent.TaskRunner;

public class ControlPlayer extends RelativeLayout {
    private ImageView icon;
    private TextView nameText, artistText;
    private View progressView;
    private ImageView favoriteIcon;
    private PlayPauseView playPauseView;
    private ImageView nextButton;
    private App app;
    private Animation rotateAnimation;
    private ControlPlayerListener listener;
    /**
     * Id of the track whose art was last requested. It starts at -1, so the first setAudio for any
     * other id always loads art.
     */
    private long currentId = -1;
    /**
     * Signal owned by the newest art request. setAudio cancels it when a newer load starts, and
     * the API 29+ thumbnail path passes it to loadThumbnail and checks it before showing its
     * result.
     */
    private CancellationSignal cancelSignal;
    /**
     * Target of the newest Glide request. onResourceReady compares itself with this field, so only
     * the latest request can set the icon.
     */
    private com.bumptech.glide.request.target.CustomTarget<Drawable> artTarget;

    public ControlPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        this.app = (App) getContext().getApplicationContext();
        // The layout is inflated without a parent, so its root gets the params given to addView:
        // full width and wrapped height.
        View view = RelativeLayout.inflate(getContext(), R.layout.view_control_player, null);
        addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.progressView = view.findViewById(R.id.view_control_player_process);
        this.icon = (ImageView) view.findViewById(R.id.view_control_player_ivIcon);

        // This copy is only used until the first start, because startRotation loads a fresh
        // animation each time it begins spinning.
        this.rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_view);
        this.rotateAnimation.setFillAfter(true);
        this.rotateAnimation.setFillBefore(true);
        this.rotateAnimation.setFillEnabled(true);

        this.nameText = (TextView) view.findViewById(R.id.view_control_player_tvName);
        this.artistText = (TextView) view.findViewById(R.id.view_control_player_tvArtist);
        this.favoriteIcon = (ImageView) view.findViewById(R.id.view_control_player_ivFavorite);
        this.nextButton = (ImageView) view.findViewById(R.id.view_control_player_ivNext);
        this.nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap asks for the next track only when ImageUtils.canRunEverySecond() returns
                // true. Any exception from the service call is swallowed, so a failed tap does
                // nothing.
                if (ImageUtils.canRunEverySecond())
                    try {
                        PlayerManager.instance.getService().next();
                    } catch (Exception e) {
                    }
            }
        });

        this.playPauseView = (PlayPauseView) view.findViewById(R.id.view_control_player_toogle);
        this.playPauseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is toggled first. Then the service's own isPlaying state decides
                // whether to pause or play, rather than the button's state.
                playPauseView.toggle();
                try {
                    PlayerManager manager = PlayerManager.instance;
                    if (manager.getService().isPlaying())
                        manager.getService().pause();
                    else
                        manager.getService().play();
                } catch (Exception e) {
                }
            }
        });

        this.progressView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccent));

        // A tap anywhere else on the bar goes to the listener, and is ignored while no listener is
        // set.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onClick();
            }
        });
    }

    /**
     * Posted to the view's queue so that getWidth and getHeight hold laid-out values. The
     * animation starts only when the icon has none, so repeated calls while playing don't restart
     * the spin.
     */
    private void startRotation() {
        post(new Runnable() {
            @Override
            public void run() {
                if (icon != null && icon.getAnimation() == null) {
                    // The pivot is the centre of this whole bar's bounds, computed from its width
                    // and height.
                    icon.setPivotX(getWidth() / 2f);
                    icon.setPivotY(getHeight() / 2f);
                    rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_view);
                    rotateAnimation.setFillAfter(true);
                    rotateAnimation.setFillBefore(true);
                    rotateAnimation.setFillEnabled(true);
                    icon.startAnimation(rotateAnimation);
                }
                // Sets the play/pause button with change(false, false), the counterpart of the
                // change(true, false) call in stopRotation.
                if (playPauseView != null)
                    playPauseView.change(false, false);
            }
        });
    }

    /**
     * Runs at once rather than posted. It removes the spin from the icon and resets the play/pause
     * button.
     */
    public void stopRotation() {
        if (icon != null)
            icon.clearAnimation();
        if (playPauseView != null) {
            playPauseView.change(true, false);
        }
    }

    public void setProgress(final long position, final long duration) {
        if (progressView == null) return;
        // A value of -1 marks an unknown position or duration, and the strip is left as it is.
        if (position == -1 || duration == -1) return;
        post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressView.getLayoutParams();
                float p = (float) (position / 1000f);
                float d = (float) (duration / 1000f);
                // The strip width is the screen width times position over duration. For example,
                // position 30000 and duration 120000 give p = 30 and d = 120, so the strip spans a
                // quarter of the screen.
                int width = (int) (((ScreenUtils) null).screenWidth * (p / d));
                layoutParams.width = width;
                progressView.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Does nothing for a null track. Otherwise it shows the bar, refreshes the favorite icon and
     * texts on every call, and reloads art only in the cases tested further down.
     */
    public void setAudio(AudioData audio, boolean forceLoad, boolean isPlaying) {
        if (audio == null)
            return;
        setVisibility(View.VISIBLE);

        boolean isFavorite = false;
        if (this.favoriteIcon != null) {
            // favorite song ids are stored joined by "¥¥"
            String favorFilePath = this.app.database.getFavoriteDao().getFavoriteIds();
            // An empty stored string means no favorites, so the track counts as not favorite.
            if (!TextUtils.isEmpty(favorFilePath)) {
                String[] songs = (favorFilePath.split("¥¥"));
                // The id must match a whole entry. Id 42 matches "42" but not "420".
                if (Arrays.asList(songs).contains(audio.getId() + ""))
                    isFavorite = true;
                else
                    isFavorite = false;
            } else
                isFavorite = false;
        }

        if (this.favoriteIcon != null) {
            if (!isFavorite) {
                this.favoriteIcon.setImageResource(R.drawable.app_ic_favorite_off);
                this.favoriteIcon.clearColorFilter();
            } else {
                this.favoriteIcon.setImageResource(R.drawable.app_ic_favorite);
                this.favoriteIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            }
            // The click handler is replaced on each call. It reads the favorite ids again at click
            // time and acts on app.currentAudio, not on the audio passed to this call.
            this.favoriteIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String favorFilePath = app.database.getFavoriteDao().getFavoriteIds();
                        if (!TextUtils.isEmpty(favorFilePath)) {
                            String[] songs = (favorFilePath.split("¥¥"));
                            if (Arrays.asList(songs).contains(app.currentAudio.getId() + "")) {
                                // Removes the song from the playlist whose name equals the
                                // favorite playlist name, stopping at the first match. The toast
                                // and icon change follow whether or not a match was found.
                                for (Playlist playlist : Playlist.loadPlaylists(app.database.getFavoriteDao(), getContext()))
                                    if (playlist.getName().equals(getContext().getString(R.string.playlist_name_favorite))) {
                                        playlist.removeSong(app.currentAudio.getId());
                                        break;
                                    }

                                Toast.makeText(getContext(), getContext().getString(R.string.list_audio_library_popup_love_msg_remove), Toast.LENGTH_SHORT).show();

                                favoriteIcon.setImageResource(R.drawable.app_ic_favorite_off);
                                favoriteIcon.clearColorFilter();
                            } else {
                                // Not yet a favorite, so the song is added to the first playlist
                                // named as the favorite list.
                                for (Playlist playlist : Playlist.loadPlaylists(app.database.getFavoriteDao(), getContext()))
                                    if (playlist.getName().equals(getContext().getString(R.string.playlist_name_favorite))) {
                                        playlist.addSong(app.currentAudio.getId());
                                        break;
                                    }

                                Toast.makeText(getContext(), getContext().getString(R.string.list_audio_library_popup_love_msg), Toast.LENGTH_SHORT).show();

                                favoriteIcon.setImageResource(R.drawable.app_ic_favorite);
                                favoriteIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                            }
                        } else {
                            // With no stored favorites, the click always adds, the same as the
                            // branch above.
                            for (Playlist playlist : Playlist.loadPlaylists(app.database.getFavoriteDao(), getContext()))
                                if (playlist.getName().equals(getContext().getString(R.string.playlist_name_favorite))) {
                                    playlist.addSong(app.currentAudio.getId());
                                    break;
                                }

                            Toast.makeText(getContext(), getContext().getString(R.string.list_audio_library_popup_love_msg), Toast.LENGTH_SHORT).show();

                            favoriteIcon.setImageResource(R.drawable.app_ic_favorite);
                            favoriteIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }

        if (this.nameText != null)
            this.nameText.setText(audio.getDisplayName());
        if (this.artistText != null)
            this.artistText.setText(audio.getArtist());
        // Art is reloaded when forced, when the id differs from the last one or whenever the track
        // is playing. A paused refresh of the same track keeps the current art.
        if (forceLoad || this.currentId != audio.getId() || isPlaying) {
            this.currentId = audio.getId();
            // Cancels the thumbnail load for the previous track before a new one starts, and
            // drops its target, so art that arrives late for that track is not shown.
            if (this.cancelSignal != null && !this.cancelSignal.isCanceled())
                this.cancelSignal.cancel();
            this.cancelSignal = new CancellationSignal();
            this.artTarget = null;

            RequestBuilder<Drawable> requestBuilder = null;
            // Without an album-art path, API 29+ first tries, off the main thread, the system
            // thumbnail for the content URI at the icon's pixel size. Any failure, including a
            // null or recycled bitmap, falls back to the thumbnail file for the id.
            if (TextUtils.isEmpty(audio.getAlbumArt())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // This load's own signal is captured, so a later setAudio that swaps the field
                    // cancels this one through the same object.
                    final CancellationSignal signal = this.cancelSignal;
                    TaskRunner.INSTANCE.execute(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap loadedThumbnail;
                            try {
                                loadedThumbnail = getContext().getContentResolver().loadThumbnail(Uri.parse(audio.getUri()), new Size(getContext().getResources().getDimensionPixelSize(R.dimen.control_player_ic_size), getContext().getResources().getDimensionPixelSize(R.dimen.control_player_ic_size)), signal);
                            } catch (Exception ex) {
                                loadedThumbnail = null;
                            }
                            final Bitmap thumbnail = loadedThumbnail;
                            // The result goes back to the UI thread. It is dropped if a newer load
                            // cancelled this one or the view has left the window.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (signal.isCanceled() || !isAttachedToWindow())
                                        return;
                                    if (thumbnail != null && !thumbnail.isRecycled())
                                        loadArt(Glide.with(getContext()).load(thumbnail).apply(RequestOptions.circleCropTransform()), isPlaying);
                                    else
                                        loadArt(Glide.with(getContext()).load(ImageUtils.getAudioThumbnailFile(audio.getId())).apply(RequestOptions.circleCropTransform()), isPlaying);
                                }
                            });
                        }
                    });
                    // Returns early because loadArt will run later from the posted runnable, not
                    // from the line at the end of this method.
                    return;
                } else {
                    // Before API 29, and without album art, only the thumbnail file for the id is
                    // tried.
                    requestBuilder = Glide.with(getContext()).load(ImageUtils.getAudioThumbnailFile(audio.getId())).apply(RequestOptions.circleCropTransform());
                }
            } else {
                // With an album-art path, Glide loads that path. The result is kept in the disk
                // cache but skips the memory cache, and is cropped to a circle like the other
                // sources.
                requestBuilder = Glide.with(getContext()).load(audio.getAlbumArt()).diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).apply(RequestOptions.circleCropTransform());
            }
            loadArt(requestBuilder, isPlaying);
        }
    }

    /**
     * Makes a new target, stores it as the newest and starts the request. When the image arrives
     * it is shown, and the spin starts only if the track was playing when the load was requested.
     */
    private void loadArt(RequestBuilder<Drawable> requestBuilder, final boolean isPlaying) {
        artTarget = new com.bumptech.glide.request.target.CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                if (icon != null && this == artTarget) {
                    icon.setImageDrawable(resource);
                    if (isPlaying)
                        startRotation();
                }
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }
        };
        requestBuilder.into(artTarget);
    }

    /**
     * Sets the receiver of taps on the bar itself. Null clears it.
     */
    public void setControlPlayerListener(ControlPlayerListener l) {
        this.listener = l;
    }
}
