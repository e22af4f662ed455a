package com.ixvodex.media.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Size;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import app.util.Logger;
import app.util.ScreenUtils;
import app.concurrent.ImageUtils;
import app.concurrent.TutorialManager;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.model.AppSettings;
import com.ixvodex.media.setting.model.Favorite;
import com.ixvodex.media.setting.model.Playlist;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.List;

/**
 * Only one instance is reachable at a time through the static field `instance`. `onBind`,
 * `onCreate` and `onStartCommand` set it and `onDestroy` clears it. The static `play`, `pause` and
 * `isPlaying` route through this field, so they act on the live player when the service exists and
 * fall back to starting the service otherwise.
 */
public class MusicServiceNew extends Service {

    public static MusicServiceNew instance;

    private App app;
    //audio session
    private MediaSessionCompat mediaSession;

    private AudioManager audioManager;

    private Equalizer equalizer;

    private BassBoost bassBoost;

    private long currentMusicId = -1;

    private MediaPlayer mediaPlayer;

    private AppSettings playbackSettings;

    private short minBandLevel;
    private short maxBandLevel;

    private int audioSessionId;

    //audio focus
    private boolean pausedByFocusLoss = false;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Logger.info("AudioFocus: received AUDIOFOCUS_GAIN");
                    // Resume only when a focus loss paused playback. A user pause clears the flag,
                    // so regaining focus later does not restart music the user stopped.
                    if (!MusicServiceNew.isPlaying() && pausedByFocusLoss ) {
                        pausedByFocusLoss = false;
                        MusicServiceNew.play(MusicServiceNew.this);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // The flag is set only if something was actually playing, so a loss during an
                    // idle period never leads to an automatic start on the next gain. Ducking
                    // losses are not matched and leave playback running.
                    if (MusicServiceNew.isPlaying()) pausedByFocusLoss = true;
                    MusicServiceNew.pause(MusicServiceNew.this);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (MusicServiceNew.isPlaying()) pausedByFocusLoss = true;
                    MusicServiceNew.pause(MusicServiceNew.this);
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info( "onBind");
        instance = this;
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info( "onCreate");
        instance = this;
        app = (App) getApplication();

        ComponentName mediaButtonReceiver = new ComponentName(this, RemoteControlReceiver.class);
        mediaSession = new MediaSessionCompat(this, "SamPark", mediaButtonReceiver, null);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                Logger.debug( "-------- onMediaButtonEvent " + mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
                try {
                    final KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    final int keycode = event.getKeyCode();
                    switch (keycode) {
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            skipToNext(true);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        case KeyEvent.KEYCODE_MEDIA_CLOSE:
                            stopPlayback(true);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            pause(MusicServiceNew.this);
                            // An explicit pause overrides a pending focus-loss resume.
                            pausedByFocusLoss = false;
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            play(MusicServiceNew.this);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            if (isPlaying()) {
                                pause(MusicServiceNew.this);
                                pausedByFocusLoss = false;
                            } else {
                                play(MusicServiceNew.this);
                            }
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            // Pressing previous within the first 2000 ms of a track goes to the
                            // previous track. Later presses restart the current one. For example,
                            // at 1500 ms it moves back, and at 5000 ms it seeks to 0 and plays.
                            if (getPosition() < 2000) {
                                skipToPrevious();
                            } else {
                                MusicServiceNew.seekTo(0);
                                MusicServiceNew.play(MusicServiceNew.this);
                            }
                            break;
                    }

                } catch (Exception ignored) {

                }

                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPlay() {
                Logger.debug( "-------- onPlay");
                super.onPlay();
                MusicServiceNew.play(MusicServiceNew.this);
            }

            @Override
            public void onPause() {
                Logger.debug( "-------- onPause");
                super.onPause();
                MusicServiceNew.pause(MusicServiceNew.this);
                pausedByFocusLoss = false;
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                Logger.debug( "-------- onSkipToPrevious");
                if (getPosition() < 2000) {
                    skipToPrevious();
                } else {
                    MusicServiceNew.seekTo(0);
                    MusicServiceNew.play(MusicServiceNew.this);
                }
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                Logger.debug( "-------- onSkipToNext");
                skipToNext(true);
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
                Logger.debug( "-------- onSeekTo " + pos);
                MusicServiceNew.seekTo(pos);
                // The published state uses the requested position, not one read back from the
                // player.
                int state = !isPlaying() ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING;
                mediaSession.setPlaybackState(ImageUtils.createPlaybackStateAt(state, pos));
            }

            @Override
            public void onStop() {
                super.onStop();
                Logger.debug( "-------- onStop");
                stopPlayback(true);
            }
        });

        //Setup MediaSession
        final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, RemoteControlReceiver.class);
        final PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        mediaSession.setMediaButtonReceiver(mbrIntent);
        mediaSession.setActive(true);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(audioFocusListener, new Handler())
                    .build();

            audioManager.requestAudioFocus(focusRequest);
        } else {
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(false);
        // Keeps the CPU awake while the player runs with the screen off. This needs the
        // `WAKE_LOCK` permission.
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        // Remembered so `onPrepared` can detect a new audio session and rebuild the effects bound
        // to it.
        audioSessionId = mediaPlayer.getAudioSessionId();

        // Effects are attached to a session id. Creation can fail on devices without the effect,
        // and that failure is ignored, leaving the field as it was.
        try {
            bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
            bassBoost.setEnabled(true);
        } catch (Exception ignored) {
        }

        try {
            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
            equalizer.setEnabled(true);
            Math.abs(equalizer.getBandLevelRange()[0] / 15);
            Math.abs(equalizer.getBandLevelRange()[1] / 15);
        } catch (Exception ignored) {

        }

        //Set up MediaPlayer event listeners
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Logger.debug("onCompletion -------");
                // While a tutorial is active, the end of a track is handed to the app and the
                // queue does not advance.
                if (TutorialManager.getInstance().isActive()) {
                    app.onTutorialPlaybackComplete();
                    return;
                }
                skipToNext(false);
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Logger.debug("onPrepared -------");
                // The effects and the visualizer belong to one audio session. When the session
                // changes, the old visualizer is released and new effects are attached.
                if (audioSessionId != mp.getAudioSessionId()) {
                    audioSessionId = mp.getAudioSessionId();
                    PlaybackUtils.releaseVisualizer();

                    try {
                        bassBoost = new BassBoost(0, mp.getAudioSessionId());
                        bassBoost.setEnabled(true);
                    } catch (Exception ignored) {
                    }

                    try {
                        equalizer = new Equalizer(0, mp.getAudioSessionId());
                        equalizer.setEnabled(true);
                        // Band limits are kept as 1/15 of the equalizer range, which is in
                        // millibels, as magnitudes. For example, a range of [-1500, 1500] gives
                        // 100 and 100.
                        minBandLevel = (short) Math.abs(equalizer.getBandLevelRange()[0] / 15);
                        maxBandLevel = (short) Math.abs(equalizer.getBandLevelRange()[1] / 15);
                    } catch (Exception ignored) {

                    }
                }

                // Every successful prepare starts playback at once, then updates artwork and the
                // notification.
                play(MusicServiceNew.this);
                loadAlbumArt();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.error( "onError " + what + "  " + extra);
                skipToNext(true);
                // Returning false makes `MediaPlayer` also call the completion listener. After an
                // error, `skipToNext(true)` runs, and then `skipToNext(false)` runs unless a
                // tutorial is active.
                return false;
            }
        });

        playbackSettings = AppSettings.getInstance(app.database.getSettingDao());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first, so static calls made after this point start the service instead of
        // touching a released player.
        instance = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        audioManager.abandonAudioFocus(audioFocusListener);
        Logger.debug("onDestroy " + this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("onStartCommand " + (intent != null ? intent.getAction() : null));
        instance = this;
        // A restart with a null intent, or an intent with no action, just returns the superclass
        // result.
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }

        String action = intent.getAction();

        switch (action) {
            case "action_new_play":
                prepareQueue();
                break;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public static long getPosition() {
        return 0;
    }

    public static long seekTo(long position) {
        return 0;
    }

    /**
     * Rebuilds the play queue from the saved settings. `lastAudioId` equal to -1 means nothing was
     * played before. The track is looked up by id in the in-memory lists, so an id missing from
     * them stops here.
     */
    private void prepareQueue() {
        if (playbackSettings.lastAudioId == -1) {
            return;
        }
        AudioData selectedMusicData = DataHolderNew.listMusicById.get(playbackSettings.lastAudioId);
        if (selectedMusicData == null) {
            return;
        }

        long[] queue = null;
        // `lastFolderId` 0 means a playlist, or favorites when `folderPath` is "$$$". For a
        // playlist, `folderPath` must hold the playlist id as a decimal long.
        if (playbackSettings.lastFolderId == 0) {
            if (!playbackSettings.folderPath.equals("$$$")) {
                List<Playlist> playlists = Playlist.loadPlaylists(app.database.getFavoriteDao(), MusicServiceNew.this);
                for (Playlist p : playlists) {
                    if (p.getId2() == Long.parseLong(playbackSettings.folderPath)) {
                        queue = new long[p.getSongs().size()];
                        for (int i = 0; i < queue.length; i++) {
                            queue[i] = ((AudioData) p.getSongs().get(i)).getId();
                        }
                        break;
                    }
                }
            } else {
                queue = new long[Favorite.topRated.size()];
                for (int i = 0; i < queue.length; i++) {
                    queue[i] = Favorite.topRated.get(i).getId();
                }
            }

        } else if (playbackSettings.lastFolderId == 1) {
            // folder
            if ((DataHolderNew.listMusicByFolder.get(playbackSettings.folderPath)) != null) {
                queue = new long[DataHolderNew.listMusicByFolder.get(playbackSettings.folderPath).size()];
                for (int i = 0; i < queue.length; i++) {
                    queue[i] = DataHolderNew.listMusicByFolder.get(playbackSettings.folderPath).get(i).getId();
                }
            }
        } else if (playbackSettings.lastFolderId == 2) {
            // artist
            if ((DataHolderNew.listMusicByArtist.get(playbackSettings.folderPath)) != null) {
                queue = new long[DataHolderNew.listMusicByArtist.get(playbackSettings.folderPath).size()];
                for (int i = 0; i < queue.length; i++) {
                    queue[i] = DataHolderNew.listMusicByArtist.get(playbackSettings.folderPath).get(i).getId();
                }
            }
        } else if (playbackSettings.lastFolderId == 3) {
            // album
            if ((DataHolderNew.listMusicByAlbum.get(playbackSettings.folderPath)) != null) {
                queue = new long[DataHolderNew.listMusicByAlbum.get(playbackSettings.folderPath).size()];
                for (int i = 0; i < queue.length; i++) {
                    queue[i] = DataHolderNew.listMusicByAlbum.get(playbackSettings.folderPath).get(i).getId();
                }
            }
        } else if (playbackSettings.lastFolderId == 4) {
            // all music
            queue = new long[DataHolderNew.listMusicAllSorted.size()];
            for (int i = 0; i < queue.length; i++) {
                queue[i] = DataHolderNew.listMusicAllSorted.get(i).getId();
            }
        }

        // If the saved track is not in the rebuilt queue, the first queue entry is stored as the
        // last track and becomes current.
        if (queue != null && queue.length > 0) {
            int position = -1;
            try {
                for (int i = 0; i < queue.length; i++) {
                    if (queue[i] == selectedMusicData.getId()) {
                        position = i;
                        break;
                    }
                }
            } catch (Exception e) {
                position = -1;
            }
            if (position == -1) {
                playbackSettings.setLastAudioId(queue[0]);
                currentMusicId = queue[0];
            } else {
                playbackSettings.setLastAudioId(queue[position]);
                currentMusicId = queue[position];
            }
        } else {
            // With no usable queue, the selection falls back to the single track. Clearing the
            // path and setting the folder id to -1 keeps the next resume from looking up the
            // source again.
            playbackSettings.setLastAudioId(selectedMusicData.getId());
            playbackSettings.setFolderPath("");
            playbackSettings.setLastFolderId(-1);
            selectedMusicData.getId();
            currentMusicId = selectedMusicData.getId();
        }
        prepareTrack(selectedMusicData);
    }

    public static void pause(Context context) {
        if (MusicServiceNew.instance != null) {
            if (MusicServiceNew.instance.mediaPlayer != null) {
                MusicServiceNew.instance.mediaPlayer.pause();
            }
            return;
        }

        if (context == null) {
            context = App.pendingAction();
        }
        Intent serviceIntent = new Intent(context, MusicServiceNew.class);
        serviceIntent.setAction("action_new_pause");
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From O on, a service started with `startForegroundService` must call
            // `startForeground` soon after. In this class that call happens only in
            // `showNotification`.
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    public static void play(Context context) {
        if (MusicServiceNew.instance != null) {
            if (MusicServiceNew.instance.mediaPlayer != null) {
                // `currentMusicId` equal to -1 means no track is loaded yet, so the queue has to
                // be built before anything can start.
                if (instance.currentMusicId == -1) {
                    instance.prepareQueue();
                } else {
                    instance.mediaPlayer.start();
                }
            }
            return;
        }

        if (context == null) {
            context = App.pendingAction();
        }
        Intent serviceIntent = new Intent(context, MusicServiceNew.class);
        serviceIntent.setAction("action_new_play");
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    private void prepareTrack(AudioData data) {
        try {
            // Resetting puts the player back in the idle state whatever state it was in;
            // `setDataSource` requires that. `prepare` is synchronous and blocks the caller. Any
            // failure is swallowed and leaves the player unprepared.
            mediaPlayer.reset();
            Uri musicUri = Uri.parse(data.getUri());
            mediaPlayer.setDataSource(MusicServiceNew.this, musicUri);
            mediaPlayer.prepare();
        } catch (Exception e) {
        }
    }

    private void skipToNext(boolean isActionFromUser) {
    }

    public static void skipToPrevious() {
    }

    private void stopPlayback(final boolean goToIdle) {
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.stop();
        // With `goToIdle` true the notification is removed along with the foreground state. After
        // `stop`, the player must be prepared again before it can start.
        stopForeground(goToIdle);

        mediaSession.setPlaybackState(ImageUtils.createPlaybackState(PlaybackStateCompat.STATE_STOPPED));
    }

    /**
     * Artwork is tried in order: first the stored album art path; then, on API 29 and later, a
     * 256x256 thumbnail from the content URI; finally the thumbnail file for the track id. Each
     * step shows the notification once it has a bitmap.
     */
    private void loadAlbumArt() {
         AudioData currentAudioData = (AudioData) DataHolderNew.getListMusicById().get(currentMusicId);
         if (currentAudioData == null) {
            return;
        }

        // Tracks with no album art path use the content thumbnail, which exists only from API 29.
        // Older versions go straight to the per-id file.
        if (TextUtils.isEmpty(currentAudioData.getAlbumArt())) {
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    Bitmap albumArt = ScreenUtils.getAppContext().getContentResolver()
                            .loadThumbnail(Uri.parse(currentAudioData.getUri()), new Size(256, 256), null);

                    showNotification(albumArt, currentAudioData);
                } catch (Exception e) {
                    loadArtworkById(currentAudioData);
                }
            } else {
                loadArtworkById(currentAudioData);
            }
        } else {
            RequestBuilder<Bitmap> glide = com.bumptech.glide.Glide.with(MusicServiceNew.this).asBitmap();
            glide.load(currentAudioData.getAlbumArt());
            glide.diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true)
                    .into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            showNotification(resource, currentAudioData);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }

                        // When the album art path fails to load, the per-id thumbnail file is
                        // tried next.
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            loadArtworkById(currentAudioData);
                        }
                    });
        }
    }

    /**
     * There is no error callback at this last step. If the file cannot be loaded, no notification
     * is shown, and `startForeground` is not called.
     */
    private void loadArtworkById(AudioData currentAudioData) {
        RequestBuilder<Bitmap> glide = com.bumptech.glide.Glide.with(MusicServiceNew.this).asBitmap();
        glide.load(ImageUtils.getAudioThumbnailFile(currentAudioData.getId()));
        glide.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                if (resource != null && !resource.isRecycled()) {
                    showNotification(resource, currentAudioData);
                }
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }

    private void showNotification(Bitmap bitmap, AudioData currentAudioData) {

        if (currentAudioData == null) {
            return;
        }

        try {

            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentAudioData.getDisplayName());
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentAudioData.getArtist());
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentAudioData.getAlbum());
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentAudioData.getDisplayName());
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, currentAudioData.getDuration());

            if (bitmap != null && !bitmap.isRecycled()) {
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap);
            }
            MediaMetadataCompat metaData = builder.build();
            // Metadata and playback state are published to the session before the notification is
            // built from it.
            mediaSession.setMetadata(metaData);

            if (isPlaying()) {
                mediaSession.setPlaybackState(ImageUtils.createPlaybackStateAt(PlaybackStateCompat.STATE_PLAYING, getPosition()));
            } else {
                mediaSession.setPlaybackState(ImageUtils.createPlaybackStateAt(PlaybackStateCompat.STATE_PAUSED, getPosition()));
            }

            final Intent openPlayerIntent = new Intent(MusicServiceNew.this, MainActivityNew.class);
            openPlayerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final PendingIntent pOpenPlayerIntent = PendingIntent.getActivity(MusicServiceNew.this,
                    0, openPlayerIntent, 0);

            // All broadcast intents share request code 0 but differ by action. The system
            // therefore keeps them as separate pending intents.
            final PendingIntent pPreviousIntent = PendingIntent.getBroadcast(MusicServiceNew.this,
                    0, new Intent(MediaPlaybackService.playbackActions.getActionPrevious()), 0);
            final PendingIntent pPlayPauseIntent = PendingIntent.getBroadcast(MusicServiceNew.this,
                    0, new Intent(MediaPlaybackService.playbackActions.getActionTogglePause()), 0);
            final PendingIntent pNextIntent = PendingIntent.getBroadcast(MusicServiceNew.this,
                    0, new Intent(MediaPlaybackService.playbackActions.getActionNext()), 0);
            final PendingIntent pCloseIntent = PendingIntent.getBroadcast(MusicServiceNew.this,
                    0, new Intent(MediaPlaybackService.playbackActions.getActionClose()), 0);

            NotificationCompat.Builder builder2 = new NotificationCompat.Builder(MusicServiceNew.this
                    , getString(R.string.app_name));

            builder2.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder2.setPriority(Notification.PRIORITY_MIN);

            builder2.setSmallIcon(R.drawable.ext_ic_song);

            builder2.addAction(R.drawable.new_notification_ic_prev, "Previous", pPreviousIntent);
            builder2.addAction(isPlaying() ? R.drawable.new_notification_ic_pause : R.drawable.new_notification_ic_play
                    , isPlaying() ? "Pause" : "Play", pPlayPauseIntent);
            builder2.addAction(R.drawable.new_notification_ic_next, "Next", pNextIntent);
            builder2.addAction(R.drawable.new_notification_ic_close, "Close", pCloseIntent);

            androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
            style.setShowActionsInCompactView(0, 1, 2);
            style.setShowCancelButton(true);
            style.setMediaSession(mediaSession.getSessionToken());

            builder2.setStyle(style);

            if (bitmap == null || bitmap.isRecycled()) {
                builder2.setLargeIcon(null);
            } else {
                builder2.setLargeIcon(bitmap);
            }

            builder2.setContentTitle(currentAudioData.getDisplayName());
            builder2.setContentText(currentAudioData.getArtist());

            builder2.setContentIntent(pOpenPlayerIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String description = getString(R.string.app_name);

                CharSequence name = getString(R.string.app_name);
                // The channel id must equal the one passed to the builder above, which is the app
                // name string. Creating an existing channel again leaves the channel in place, so
                // repeating this on each update is harmless.
                NotificationChannel channel = new NotificationChannel(getString(R.string.app_name), name, NotificationManager.IMPORTANCE_MIN);
                channel.setSound(null, null);
                channel.setShowBadge(false);
                channel.setDescription(description);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            }

            final Notification notificationNew = builder2.build();
            // Assignment replaces any flags the builder set instead of adding to them.
            notificationNew.flags = Notification.FLAG_ONGOING_EVENT;
            notificationNew.when = System.currentTimeMillis();

            // The same id is used on every call, so each update replaces the single playback
            // notification.
            startForeground(22100, notificationNew);

        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false whenever the service or the player does not exist, so callers need no null
     * checks.
     */
    public static boolean isPlaying() {
        return MusicServiceNew.instance != null
                && MusicServiceNew.instance.mediaPlayer != null && MusicServiceNew.instance.mediaPlayer.isPlaying();
    }
}
