/*
 * Plays music as an Android service that owns one MediaPlayer, its equalizer and bass-boost
 * effects, a queue of song ids and a media session. Commands arrive from four sources: media keys
 * and session controls through the callback, notification buttons through a broadcast receiver,
 * audio focus changes, and the public and static methods. Most of them end in openTrack, which
 * loads a queue entry with prepareTrack, and in onPlayStateChanged, which writes history, saves
 * the position and refreshes the notification. AppSettings keeps the last song, its position and
 * its source list. This lets prepareQueue rebuild the queue when play is asked for with nothing
 * loaded. Each change goes out as a local broadcast named by Companion.
 */
package com.ixvodex.media.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialog.AppPrefs;
import app.util.Logger;
import app.concurrent.ImageUtils;

import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.model.AppSettings;
import com.ixvodex.media.setting.model.Favorite;
import com.ixvodex.media.setting.model.HistoryItem;
import com.ixvodex.media.setting.model.Playlist;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.List;
import java.util.Random;

/**
 * Only one instance is reachable at a time through the static field `instance`. `onBind`,
 * `onCreate` and `onStartCommand` set it and `onDestroy` clears it. The static `play`, `pause` and
 * `isPlaying` route through this field, so they act on the live player when the service exists and
 * fall back to starting the service otherwise.
 * Bound through PlayerManager, the instance is the handle that screens, widgets and App play with.
 */
public class MediaPlaybackService extends Service {

    public static MediaPlaybackService instance;

    /**
     * The single shared holder of the action names. Calls written as Companion.getActionX() go
     * through this field.
     */
    public static final Companion Companion = new Companion();

    /**
     * The application object, used for the database and for stopApp when the sleep timer ends at a
     * song's end.
     */
    private App app;
    //audio session
    private MediaSessionCompat mediaSession;

    /**
     * Used for every focus request; onDestroy abandons the listener through it.
     */
    private AudioManager audioManager;

    /**
     * Stays null when the device refuses an equalizer, because the exception from creating it is
     * swallowed.
     */
    private Equalizer equalizer;

    /**
     * May stay null like the equalizer; applyEffects wraps its use in a try.
     */
    private BassBoost bassBoost;

    /**
     * -1 means no song is loaded. In that case play rebuilds the queue, onStartCommand shows the
     * placeholder foreground notification, and a headset plug does nothing.
     */
    private long currentMusicId = -1;

    /**
     * Created once in onCreate and reused for every song through reset. onDestroy releases it and
     * sets it to null, after which the static helpers fall back to their defaults.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Holds the saved song, its position in milliseconds (lastAlbumId), the source list and the
     * modes.
     */
    private AppSettings playbackSettings;

    /**
     * Absolute value of the equalizer's level bound divided by 15, both bounds set in the same
     * way. A range of -1500 to 1500 gives 100 for each.
     */
    private short minBandLevel;
    private short maxBandLevel;

    /**
     * Compared in onPrepared to detect that the player has moved to another audio session, which
     * then needs new effects.
     */
    private int audioSessionId;

    /**
     * Song ids in play order. openQueue and enqueue replace it with a copy of the caller's array.
     */
    private long[] queueIds = new long[0];
    /**
     * Index of the current entry in queueIds, or -1 before any song has been opened.
     */
    private int queuePosition = -1;
    // As AppSettings stores them: shuffle 0 off; repeat 0 off, 1 the song, 2 the queue.
    private int shuffleMode;
    private int repeatMode;
    /**
     * Draws shuffle picks in skipToNext.
     */
    private final Random random = new Random();
    /**
     * True from the setting of a data source until a stop, a reset or a failed prepare. It keeps
     * position, seek, duration and save calls away from player states where MediaPlayer rejects
     * them.
     */
    private boolean prepared;
    /**
     * Set by openTrack and read by onPrepared, which either starts the song or only refreshes the
     * notification.
     */
    private boolean startWhenPrepared = true;
    /**
     * Milliseconds to seek to once the next prepare completes; onPrepared clears it after use.
     */
    private long resumePosition;
    /**
     * Last id written to history, so pausing and resuming the same song adds no second row.
     */
    private long historyMusicId = -1;
    // Gains from -10 to 10.
    private final float[] bandGains = new float[7];
    /**
     * Positive values drive the bass boost; negative values lower the lowest equalizer band.
     */
    private int bassGain;
    /**
     * Added to the highest band by PlaybackUtils.setBandLevels.
     */
    private int trebleGain;
    /**
     * Kept in a field as well as being handed to the session.
     */
    MediaSessionCompat.Callback mediaCallback;

    //audio focus
    private boolean pausedByFocusLoss = false;
    /**
     * pausedByFocusLoss is set only when a focus loss pauses a song that was playing, so a later
     * gain resumes only that song. User pauses clear the flag. Ducking losses fall through the
     * switch and leave playback as it is.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Logger.info("AudioFocus: received AUDIOFOCUS_GAIN");
                    if (!MediaPlaybackService.isPlaying() && pausedByFocusLoss ) {
                        pausedByFocusLoss = false;
                        MediaPlaybackService.play(MediaPlaybackService.this);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // The flag is read before pause, since pause stops isPlaying from reporting
                    // true.
                    if (MediaPlaybackService.isPlaying()) pausedByFocusLoss = true;
                    MediaPlaybackService.pause(MediaPlaybackService.this);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (MediaPlaybackService.isPlaying()) pausedByFocusLoss = true;
                    MediaPlaybackService.pause(MediaPlaybackService.this);
                    break;
            }
        }
    };

    /**
     * Sets instance so that static calls reach this object even when the service was only bound.
     * Each bind returns a new LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.info( "onBind");
        instance = this;
        return new LocalBinder();
    }

    /**
     * Gives clients in the same process the service object itself, with no interface in between.
     */
    public class LocalBinder extends Binder {
        public MediaPlaybackService getService() {
            return MediaPlaybackService.this;
        }
    }

    /**
     * Names of the local broadcasts the service sends and of its notification's actions.
     */
    public static class Companion {
        /**
         * The previous, play-pause, next and close names are also the actions the receiver
         * registers in onCreate; the rest are only sent through LocalBroadcastManager.
         */
        public String getActionMetaChanged() { return "media.MetaChanged"; }
        public String getActionPlayStateChanged() { return "media.PlayStateChanged"; }
        public String getActionQueueChanged() { return "media.QueueChanged"; }
        public String getActionRepeatModeChanged() { return "media.RepeatModeChanged"; }
        public String getActionShuffleModeChanged() { return "media.ShuffleModeChanged"; }
        public String getActionPaused() { return "media.Paused"; }
        public String getActionPlaying() { return "media.Playing"; }
        public String getActionCompletion() { return "media.Completion"; }
        public String getActionPositionChanged() { return "media.PositionChanged"; }
        public String getActionPrevious() { return "media.Previous"; }
        public String getActionPlayPause() { return "media.PlayPause"; }
        public String getActionNext() { return "media.Next"; }
        public String getActionClose() { return "media.Close"; }
    }

    // The notification's buttons send their broadcasts here, and the system its headset plugs.
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action may be null. Writing the constant first gives false on null instead of
            // throwing. Headset plug is a sticky broadcast, so registering delivers the current
            // state at once; isInitialStickyBroadcast filters that replay so that registering
            // never starts music.
            String action = intent.getAction();
            if (Companion.getActionPrevious().equals(action)) {
                prev();
            } else if (Companion.getActionPlayPause().equals(action)) {
                if (isPlaying()) pause(); else play();
            } else if (Companion.getActionNext().equals(action)) {
                next();
            } else if (Companion.getActionClose().equals(action)) {
                // stopPlayback(true) also removes the foreground notification.
                stop();
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action) && !isInitialStickyBroadcast()) {
                // A headset plugged in plays a paused song when the drawer's headset switch is on.
                if (intent.getIntExtra("state", 0) == 1 && playbackSettings.autoPlay && currentMusicId != -1 && !isPlaying()) play();
            }
        }
    };

    /**
     * Sets up the media session and its callback, audio focus, the player, the effects on the
     * player's audio session and the player listeners, in that order, then the settings and the
     * receiver. The effects need the player's session id, and the listeners must be in place
     * before any prepare.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info( "onCreate");
        instance = this;
        app = (App) getApplication();

        ComponentName mediaButtonReceiver = new ComponentName(this, RemoteControlReceiver.class);
        mediaSession = new MediaSessionCompat(this, "SamPark", mediaButtonReceiver, PendingIntent.getBroadcast(this, 0,
                new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(mediaButtonReceiver), PendingIntent.FLAG_IMMUTABLE));
        // Asks the session to deliver media buttons and transport controls to the callback set
        // next.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(mediaCallback = new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // The key event is read again below, inside the try.
                Logger.debug( "-------- onMediaButtonEvent " + mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
                try {
                    // A missing key event throws when it is used, and the catch then reports the
                    // event as handled.
                    final KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    // A press comes as a down and an up event; only the down acts.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                    final int keycode = event.getKeyCode();
                    switch (keycode) {
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            // A user skip: it wraps past the end and ignores repeat-one.
                            skipToNext(true);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        case KeyEvent.KEYCODE_MEDIA_CLOSE:
                            stopPlayback(true);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            pause(MediaPlaybackService.this);
                            // Cleared so that a later focus gain does not resume a song the user
                            // paused.
                            pausedByFocusLoss = false;
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            // With nothing loaded this rebuilds the queue from settings and starts
                            // the saved song.
                            play(MediaPlaybackService.this);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            if (isPlaying()) {
                                pause(MediaPlaybackService.this);
                                pausedByFocusLoss = false;
                            } else {
                                play(MediaPlaybackService.this);
                            }
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            // In the first two seconds the key goes to the previous entry; later
                            // it restarts the song. At 1500 ms it moves back; at 45000 ms it seeks
                            // to 0. getPosition gives 0 when nothing is prepared, so that case
                            // also moves back.
                            if (getPosition() < 2000) {
                                skipToPrevious();
                            } else {
                                MediaPlaybackService.seekTo(0);
                                MediaPlaybackService.play(MediaPlaybackService.this);
                            }
                            break;
                        default:
                            // Keys not listed fall back to the default handling of
                            // MediaSessionCompat.Callback.
                            return super.onMediaButtonEvent(mediaButtonEvent);
                    }

                } catch (Exception ignored) {

                }

                // Handled here, so the session does not act on the key a second time.
                return true;
            }

            // Transport controls from session controllers arrive here, not through
            // onMediaButtonEvent.
            @Override
            public void onPlay() {
                Logger.debug( "-------- onPlay");
                super.onPlay();
                MediaPlaybackService.play(MediaPlaybackService.this);
            }

            @Override
            public void onPause() {
                Logger.debug( "-------- onPause");
                super.onPause();
                MediaPlaybackService.pause(MediaPlaybackService.this);
                pausedByFocusLoss = false;
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                Logger.debug( "-------- onSkipToPrevious");
                // Same two-second rule as the previous media key.
                if (getPosition() < 2000) {
                    skipToPrevious();
                } else {
                    MediaPlaybackService.seekTo(0);
                    MediaPlaybackService.play(MediaPlaybackService.this);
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
                MediaPlaybackService.seekTo(pos);
                // Publishes the new position at once so controllers' progress bars move. The state
                // is paused when nothing plays.
                int state = !isPlaying() ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING;
                mediaSession.setPlaybackState(ImageUtils.createPlaybackStateAt(state, pos));
            }

            @Override
            public void onStop() {
                super.onStop();
                Logger.debug( "-------- onStop");
                // Removes the foreground notification as well.
                stopPlayback(true);
            }
        });

        //Setup MediaSession
        final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Points the session's media button receiver at the same RemoteControlReceiver component
        // given to the constructor.
        mediaButtonIntent.setClass(this, RemoteControlReceiver.class);
        final PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        mediaSession.setMediaButtonReceiver(mbrIntent);
        // Activated last, once the callback and the receiver are in place.
        mediaSession.setActive(true);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Android O and later use AudioFocusRequest. Delayed focus arrives later as
        // AUDIOFOCUS_GAIN in the listener, which starts nothing here because pausedByFocusLoss is
        // still false.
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
            // Before O the legacy call takes the listener and the music stream directly.
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        mediaPlayer = new MediaPlayer();
        // Looping stays off so that the completion listener decides between repeat-one, next and
        // stop.
        mediaPlayer.setLooping(false);
        // A partial wake lock keeps the CPU running while playback continues with the screen off.
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        audioSessionId = mediaPlayer.getAudioSessionId();

        try {
            // Priority 0, attached to the player's audio session. A device without bass boost
            // leaves the field as it was.
            bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
            bassBoost.setEnabled(true);
        } catch (Exception ignored) {
        }

        try {
            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
            equalizer.setEnabled(true);
            // Integer division, then abs. A lower bound of -1500 gives -100, then 100.
            minBandLevel = (short) Math.abs(equalizer.getBandLevelRange()[0] / 15);
            maxBandLevel = (short) Math.abs(equalizer.getBandLevelRange()[1] / 15);
        } catch (Exception ignored) {

        }

        //Set up MediaPlayer event listeners
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Logger.debug("onCompletion -------");
                // Sent before the sleep-timer check, so listeners hear of the completion in both
                // cases.
                sendAction(Companion.getActionCompletion());
                // When the sleep timer waits for the end of the song, the app stops here and the
                // queue does not advance.
                if (AppPrefs.getInstance2().isTimerTurnOff()) {
                    app.stopApp();
                    return;
                }
                // An automatic skip: repeat-one replays the song, and the end of the queue stops
                // unless repeat-all is on.
                skipToNext(false);
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Logger.debug("onPrepared -------");
                // The effects belong to an audio session. When the player's session changes, they
                // are created again on the new one and the stored gains are applied to them.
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
                        minBandLevel = (short) Math.abs(equalizer.getBandLevelRange()[0] / 15);
                        maxBandLevel = (short) Math.abs(equalizer.getBandLevelRange()[1] / 15);
                    } catch (Exception ignored) {

                    }
                    applyEffects();
                }

                // Restores a saved position, then clears it so that the next prepare starts at the
                // beginning.
                if (resumePosition > 0) {
                    mp.seekTo((int) resumePosition);
                    resumePosition = 0;
                }
                // A prepare for playing starts playback at once, then updates artwork and the
                // notification.
                if (startWhenPrepared) play(MediaPlaybackService.this);
                else PlaybackUtils.updateNotificationForCurrentSong(MediaPlaybackService.this, mediaSession);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Logs the error codes only.
                Logger.error( "onError " + what + "  " + extra);
                // Counted as a user skip, so a failing last entry wraps to the first one instead
                // of stopping.
                skipToNext(true);
                // Returning true keeps `MediaPlayer` from also calling the completion listener,
                // which would skip a second time.
                return true;
            }
        });

        playbackSettings = AppSettings.getInstance(app.database.getSettingDao());
        // The modes are copied once here. setShuffleMode and setRepeatMode later change only these
        // fields.
        shuffleMode = playbackSettings.shuffleMode;
        repeatMode = playbackSettings.repeatMode;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Companion.getActionPrevious());
        filter.addAction(Companion.getActionPlayPause());
        filter.addAction(Companion.getActionNext());
        filter.addAction(Companion.getActionClose());
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Android 13 and later take an export flag for runtime receivers. Not exported limits the
        // receiver to the app's own broadcasts and system ones such as headset plug.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notificationReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // instance is cleared before the player goes, so static calls made during teardown no
        // longer reach this object.
        super.onDestroy();
        instance = null;
        unregisterReceiver(notificationReceiver);
        if (mediaPlayer != null) {
            // Saved before release, because savePosition reads the player.
            savePosition();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Abandons focus through the legacy call for the same listener.
        audioManager.abandonAudioFocus(audioFocusListener);
        Logger.debug("onDestroy " + this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("onStartCommand " + (intent != null ? intent.getAction() : null));
        instance = this;
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }

        String action = intent.getAction();

        switch (action) {
            // Only this action does work here. action_new_pause needs nothing but the foreground
            // call below.
            case "action_new_play":
                prepareQueue();
                break;
        }
        // play and pause start the service with startForegroundService, which must be answered
        // by startForeground even when no song was loaded to show in the notification. The
        // channel is made as PlaybackUtils makes it, since the first creation fixes its sound
        // and badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && currentMusicId == -1) {
            String channelId = getString(R.string.app_name);
            // Channel id and name are the app name, at minimum importance.
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_MIN);
            channel.setSound(null, null);
            channel.setShowBadge(false);
            channel.setDescription(channelId);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            // Notification id 1. stopForeground(true) removes it again at once, which meets the
            // foreground start requirement without leaving a notification behind.
            startForeground(1, new NotificationCompat.Builder(this, channelId).setSmallIcon(R.drawable.ext_ic_song).build());
            stopForeground(true);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Milliseconds into the current song, or 0 when there is no service or no prepared song.
     */
    public static long getPosition() {
        if (instance == null || instance.mediaPlayer == null || !instance.prepared) {
            return 0;
        }
        return instance.mediaPlayer.getCurrentPosition();
    }

    /**
     * Returns the requested position, or 0 when nothing could seek. The position is cast to int
     * milliseconds.
     */
    public static long seekTo(long position) {
        if (instance == null || instance.mediaPlayer == null || !instance.prepared) {
            return 0;
        }
        instance.mediaPlayer.seekTo((int) position);
        return position;
    }

    /**
     * Rebuilds the queue from settings. lastFolderId selects the source: 0 is a playlist (or the
     * top-rated favorites when folderPath is "$$$"), 1 a folder, 2 an artist, 3 an album and 4 the
     * whole sorted library. folderPath is the key of the folder, artist or album map.
     */
    private void prepareQueue() {
        // -1 means no song has been saved.
        if (playbackSettings.lastAudioId == -1) {
            return;
        }
        AudioData selectedMusicData = DataHolderNew.listMusicById.get(playbackSettings.lastAudioId);
        // A saved song no longer in the library leaves everything as it is.
        if (selectedMusicData == null) {
            return;
        }

        long[] queue = null;
        if (playbackSettings.lastFolderId == 0) {
            if (!playbackSettings.folderPath.equals("$$$")) {
                List<Playlist> playlists = Playlist.loadPlaylists(app.database.getFavoriteDao(), MediaPlaybackService.this);
                for (Playlist p : playlists) {
                    // For playlists, folderPath holds the playlist id as decimal text.
                    if (p.getId() == Long.parseLong(playbackSettings.folderPath)) {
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

        // The saved song becomes current if the queue contains it; otherwise the first entry does.
        // For a queue of 7, 12 and 30 with 12 saved, position is 1.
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
                // Another song takes over, so the resume check below fails and playback starts at
                // 0.
                playbackSettings.setLastAudioId(queue[0]);
                currentMusicId = queue[0];
            } else {
                playbackSettings.setLastAudioId(queue[position]);
                currentMusicId = queue[position];
            }
        } else {
            // An empty or missing source gives a one-song queue, and the source is cleared to -1
            // and "". No branch matches -1, so later restores take this path again.
            playbackSettings.setLastAudioId(selectedMusicData.getId());
            playbackSettings.setFolderPath("");
            playbackSettings.setLastFolderId(-1);
            selectedMusicData.getId();
            currentMusicId = selectedMusicData.getId();
            queue = new long[]{currentMusicId};
        }
        // The saved track resumes where it was left (lastAlbumId is the setting table's
        // current_seek column).
        if (currentMusicId == selectedMusicData.getId()) {
            resumePosition = playbackSettings.lastAlbumId;
        }
        // Always ends, since currentMusicId was just taken from the queue. For 7, 12 and 30 with
        // 12 current, start is 1.
        int start = 0;
        while (queue[start] != currentMusicId) start++;
        // openTrack keeps resumePosition here, because lastAudioId was already set to
        // currentMusicId.
        openQueue(queue, start);
    }

    /**
     * With a live service it pauses only a playing song. Without one it starts the service with
     * action_new_pause, which only satisfies the foreground requirement. A null context falls back
     * to the application.
     */
    public static void pause(Context context) {
        if (MediaPlaybackService.instance != null) {
            if (MediaPlaybackService.instance.mediaPlayer != null && isPlaying()) {
                MediaPlaybackService.instance.mediaPlayer.pause();
                instance.onPlayStateChanged();
            }
            return;
        }

        if (context == null) {
            context = App.getApp();
        }
        Intent serviceIntent = new Intent(context, MediaPlaybackService.class);
        serviceIntent.setAction("action_new_pause");
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From O on, a service started with `startForegroundService` must call
            // `startForeground` soon after. PlaybackUtils makes that call when it shows the
            // notification, and onStartCommand when no song is loaded.
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * With a live service this first requests focus again, then starts, reloads or rebuilds as
     * needed. Without one it starts the service with action_new_play, which rebuilds the queue in
     * onStartCommand.
     */
    public static void play(Context context) {
        if (MediaPlaybackService.instance != null) {
            if (MediaPlaybackService.instance.mediaPlayer != null) {
                instance.audioManager.requestAudioFocus(instance.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                // Path with nothing loaded: prepareQueue, then openQueue and openTrack with start
                // true, then onPrepared, which calls play again. By then the song is prepared, so
                // it starts.
                if (instance.currentMusicId == -1) {
                    instance.prepareQueue();
                } else if (!instance.prepared) {
                    // After a stop or a failed prepare the song is loaded again.
                    instance.openTrack(instance.queuePosition, true);
                } else if (!isPlaying()) {
                    instance.mediaPlayer.start();
                    instance.onPlayStateChanged();
                }
            }
            return;
        }

        if (context == null) {
            context = App.getApp();
        }
        Intent serviceIntent = new Intent(context, MediaPlaybackService.class);
        serviceIntent.setAction("action_new_play");
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * reset drops the previous source. prepare is synchronous and blocks the calling thread while
     * the song loads. Any failure is swallowed and leaves prepared false, so a later play loads
     * the song again.
     */
    private void prepareTrack(AudioData data) {
        try {
            prepared = false;
            mediaPlayer.reset();
            Uri musicUri = Uri.parse(data.getUri());
            mediaPlayer.setDataSource(MediaPlaybackService.this, musicUri);
            // Set before `prepare`, since its listener, which starts the song, may run within it.
            prepared = true;
            mediaPlayer.prepare();
        } catch (Exception e) {
            prepared = false;
        }
    }

    /**
     * A song that ends by itself plays again with repeat 1. Otherwise shuffle picks another entry,
     * or the next one plays; past the end the queue wraps for the user and with repeat 2.
     */
    private void skipToNext(boolean isActionFromUser) {
        if (queueIds.length == 0) {
            return;
        }
        int next;
        if (!isActionFromUser && repeatMode == 1) {
            next = queuePosition;
        } else if (shuffleMode != 0 && queueIds.length > 1) {
            // Draws from every index except the current one. With 5 entries at position 2,
            // nextInt(4) gives 0 to 3, and values of 2 or more shift up, so the pick is one of 0,
            // 1, 3 or 4.
            next = random.nextInt(queueIds.length - 1);
            if (next >= queuePosition) next++;
        } else {
            next = queuePosition + 1;
            if (next >= queueIds.length) {
                // An automatic end without repeat-all stops at the last entry. It reports the
                // now-paused state, which also saves the position.
                if (!isActionFromUser && repeatMode != 2) {
                    onPlayStateChanged();
                    return;
                }
                next = 0;
            }
        }
        openTrack(next, true);
    }

    /**
     * Steps back one entry and ignores shuffle and repeat, wrapping from the first to the last.
     * Position 0 in a queue of 5 goes to 4. With no service or an empty queue nothing happens.
     */
    public static void skipToPrevious() {
        if (instance == null || instance.queueIds.length == 0) {
            return;
        }
        int previous = instance.queuePosition - 1;
        if (previous < 0) previous = instance.queueIds.length - 1;
        instance.openTrack(previous, true);
    }

    /**
     * The position is saved before stop while the player can still report it. prepared becomes
     * false so that play reloads the song with openTrack. goToIdle true removes the foreground
     * notification.
     */
    private void stopPlayback(final boolean goToIdle) {
        if (mediaPlayer == null) {
            return;
        }

        savePosition();
        if (prepared) mediaPlayer.stop();
        prepared = false;
        sendAction(Companion.getActionPaused());
        sendAction(Companion.getActionPlayStateChanged());
        stopForeground(goToIdle);

        mediaSession.setPlaybackState(ImageUtils.createPlaybackState(PlaybackStateCompat.STATE_STOPPED));
    }

    /**
     * Loads the queue entry at position, to start once prepared when start is true.
     */
    private void openTrack(int position, boolean start) {
        // An index out of range, or an id missing from the library, changes nothing, and
        // queuePosition stays where it was.
        AudioData data = position < 0 || position >= queueIds.length ? null : DataHolderNew.listMusicById.get(queueIds[position]);
        if (data == null) {
            return;
        }
        queuePosition = position;
        currentMusicId = data.getId();
        // Another song starts from its beginning: neither a restore nor its onPrepared resumes it at
        // the last one's position.
        if (currentMusicId != playbackSettings.lastAudioId) playbackSettings.lastAlbumId = resumePosition = 0;
        // Records the song in settings, so a later restore or enqueue can compare against it.
        playbackSettings.setLastAudioId(currentMusicId);
        startWhenPrepared = start;
        prepareTrack(data);
        // Sent after the synchronous prepare, so receivers that read back from the service see the
        // new song.
        sendAction(Companion.getActionMetaChanged());
        sendAction(Companion.getActionPositionChanged());
    }

    /**
     * A start writes a history row unless the song is the last one written; a pause saves the
     * position.
     */
    private void onPlayStateChanged() {
        if (isPlaying()) {
            if (historyMusicId != currentMusicId) {
                historyMusicId = currentMusicId;
                try {
                    // The id is stored as text with the current time. A failure is only logged.
                    app.database.getHistoryDao().insert(new HistoryItem(String.valueOf(currentMusicId), 0, System.currentTimeMillis(), "", ""));
                } catch (Exception e) {
                    Logger.error("history " + e.getMessage());
                }
            }
            sendAction(Companion.getActionPlaying());
        } else {
            savePosition();
            sendAction(Companion.getActionPaused());
        }
        sendAction(Companion.getActionPlayStateChanged());
        PlaybackUtils.updateNotificationForCurrentSong(this, mediaSession);
    }

    /**
     * Does nothing unless a song is prepared. Otherwise it writes the player position in
     * milliseconds into lastAlbumId and saves the settings.
     */
    private void savePosition() {
        if (prepared && playbackSettings != null) {
            playbackSettings.lastAlbumId = mediaPlayer.getCurrentPosition();
            playbackSettings.saveSettings();
        }
    }

    /**
     * In-process broadcasts with no extras; receivers read the state back from the service.
     */
    private void sendAction(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    public void play() {
        play(this);
    }

    /**
     * A user pause clears the flag, so a focus gain does not resume it.
     */
    public void pause() {
        pause(this);
        pausedByFocusLoss = false;
    }

    public void stop() {
        stopPlayback(true);
    }

    public void next() {
        skipToNext(true);
    }

    public void prev() {
        skipToPrevious();
    }

    /**
     * Positions outside the queue are ignored.
     */
    public void playAt(int position) {
        if (position >= 0 && position < queueIds.length) {
            openTrack(position, true);
        }
    }

    /**
     * The array is cloned, so the caller's later changes leave the queue alone. The position is
     * clamped: 9 in a list of 4 becomes 3, and -2 becomes 0.
     */
    public void openQueue(long[] list, int position) {
        if (list == null || list.length == 0) {
            return;
        }
        queueIds = list.clone();
        sendAction(Companion.getActionQueueChanged());
        openTrack(Math.max(0, Math.min(position, list.length - 1)), true);
    }

    /**
     * Replaces the queue; position is where the current song now stands. If that entry is the
     * current song it plays on untouched, otherwise the entry is loaded (a restored one at its
     * saved position).
     */
    public void enqueue(long[] list, int position) {
        if (list == null || list.length == 0) {
            return;
        }
        int current = Math.max(0, Math.min(position, list.length - 1));
        queueIds = list.clone();
        sendAction(Companion.getActionQueueChanged());
        // The same song already loaded keeps playing without a reload; only the index moves.
        if (list[current] == currentMusicId) {
            queuePosition = current;
            sendAction(Companion.getActionPositionChanged());
            return;
        }
        // With nothing loaded, the saved song resumes at its saved milliseconds, and openTrack
        // keeps that value because the ids match.
        if (currentMusicId == -1 && list[current] == playbackSettings.lastAudioId) {
            resumePosition = playbackSettings.lastAlbumId;
        }
        // Starts only if something was playing before; otherwise the song is loaded paused.
        openTrack(current, isPlaying());
    }

    /**
     * Moves one entry and keeps queuePosition on the same song. For A, B, C, D with a move from 0
     * to 2, B and C shift left and A lands at 2, giving B, C, A, D; C, current at 2, moves to 1.
     * Out-of-range indexes are ignored.
     */
    public void moveQueueItem(int from, int to) {
        if (from < 0 || to < 0 || from >= queueIds.length || to >= queueIds.length) {
            return;
        }
        long id = queueIds[from];
        if (from < to) {
            System.arraycopy(queueIds, from + 1, queueIds, from, to - from);
        } else {
            // Moving up shifts the range right. From 3 to 1 in A, B, C, D gives A, D, B, C.
            System.arraycopy(queueIds, to, queueIds, to + 1, from - to);
        }
        queueIds[to] = id;
        if (queuePosition == from) {
            queuePosition = to;
        } else if (from < queuePosition && to >= queuePosition) {
            queuePosition--;
        } else if (from > queuePosition && to <= queuePosition) {
            queuePosition++;
        }
        sendAction(Companion.getActionQueueChanged());
        sendAction(Companion.getActionPositionChanged());
    }

    /**
     * Returns the live array, not a copy: writing into it changes the queue.
     */
    public long[] getQueue() {
        return queueIds;
    }

    public int getQueuePosition() {
        return queuePosition;
    }

    public long getAudioId() {
        return currentMusicId;
    }

    /**
     * 0 until a song is prepared.
     */
    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    /**
     * Looks the current id up in the library; null when nothing is loaded or the song has gone.
     */
    private AudioData current() {
        return DataHolderNew.listMusicById.get(currentMusicId);
    }

    public String getTrackName() {
        return current() == null ? null : current().getDisplayName();
    }

    public String getArtistName() {
        return current() == null ? null : current().getArtist();
    }

    public String getPath() {
        return current() == null ? null : current().getData();
    }

    /**
     * The path may be null when no song is current.
     */
    public String getLyrics() {
        return PlaybackUtils.readTagLyrics(getPath());
    }

    /**
     * Reads the player's session id each time rather than the cached field.
     */
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    /**
     * Any non-zero mode turns shuffle on in skipToNext. Nothing is saved to settings here.
     */
    public void setShuffleMode(int mode) {
        shuffleMode = mode;
        sendAction(Companion.getActionShuffleModeChanged());
    }

    /**
     * skipToNext treats 1 as repeat-one and 2 as repeat-all.
     */
    public void setRepeatMode(int mode) {
        repeatMode = mode;
        sendAction(Companion.getActionRepeatModeChanged());
    }

    /**
     * Gains of the 60 Hz, 150 Hz, 400 Hz, 1 kHz, 3 kHz, 8 kHz and 16 kHz bands.
     */
    public void setEqualizerBands(float band60, float band150, float band400, float band1k, float band3k, float band8k, float band16k) {
        // Copies the seven gains in band order, then applies all effects.
        System.arraycopy(new float[]{band60, band150, band400, band1k, band3k, band8k, band16k}, 0, bandGains, 0, 7);
        applyEffects();
    }

    /**
     * Bass gain (the stored range, 120, is unused): above 0 the bass boost, below 0 the lowest band.
     */
    public void setVolumeLevel(double range, int gain) {
        bassGain = gain;
        applyEffects();
    }

    /**
     * Treble gain (the stored range, 120, is unused), added to the highest band.
     */
    public void setFadeLevel(double range, int gain) {
        trebleGain = gain;
        applyEffects();
    }

    /**
     * Bass boost strength is the positive bass gain times 100; a gain of 5 gives 500. A negative
     * gain sets the strength to 0 and passes the gain as a cut for the lowest band; -4 is passed
     * as -4. A positive gain passes 0.
     */
    private void applyEffects() {
        try {
            bassBoost.setStrength((short) (Math.max(0, bassGain) * 100));
        } catch (Exception ignored) {
        }
        PlaybackUtils.setBandLevels(equalizer, bandGains, Math.min(0, bassGain), trebleGain, minBandLevel, maxBandLevel);
    }

    /**
     * False when there is no service or the player has been released.
     */
    public static boolean isPlaying() {
        return MediaPlaybackService.instance != null
                && MediaPlaybackService.instance.mediaPlayer != null && MediaPlaybackService.instance.mediaPlayer.isPlaying();
    }
}
