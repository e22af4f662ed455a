/*
 * Shows a simplified playback screen for the current track, with title, artist, a favorite toggle,
 * the repeat mode, previous and next buttons, and play/pause with a progress display on the play
 * button. State is read from the playback service taken once in onCreate. Two local broadcast
 * receivers keep it in step; they are registered in onStart and removed in onStop. A main-thread
 * handler created in onPostCreate reposts a progress update every second until onDestroy clears
 * it. Favorite state comes from a separator-joined string of ids in the favorites store and is
 * written through the playlist whose name matches the localized favorite name. Most service and
 * storage calls sit in try blocks that discard any exception.
 */
package com.ixvodex.media.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.theme.WallpaperActivity;
import app.concurrent.ImageUtils;

import com.alnolor.base.view.TextViewExt;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.model.AppSettings;
import com.ixvodex.media.setting.model.Playlist;
import com.ixvodex.media.view.HomeBottomBarCenter;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.Arrays;
import java.util.List;

public class DriveModeActivity extends WallpaperActivity {

    /**
     * App instance cast from the inherited app field in onCreate; its database supplies the
     * favorites and settings DAOs used throughout.
     */
    private App mediaApp;

    private ImageView favoriteImage, nextImage, prevImage, repeatImage;

    private TextViewExt titleText, artistText;

    private HomeBottomBarCenter playPauseButton;

    /**
     * Created on the main looper in onPostCreate and set to null in onDestroy; progressUpdater
     * stops rescheduling itself once it is null.
     */
    private Handler progressHandler;
    /**
     * Shared settings object whose repeatMode picks the repeat icon at start and is rewritten on
     * each repeat tap.
     */
    private AppSettings repeatSettings;

    // refreshes the playback progress once a second
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Any failure while reading position or duration is swallowed, so one bad read does
            // not end the update loop.
            try {
                if (player != null) {
                    playPauseButton.setProgress(player.getPosition(), player.getDuration());
                }
            } catch (Exception e) {
            }
            // Reposting only while the handler exists is what ends the loop after onDestroy;
            // without the check a null handler would throw here on the next tick.
            if (progressHandler != null) {
                progressHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Taken from PlayerManager once in onCreate and never refreshed; when it is null the
     * null-checked controls do nothing and the other paths end inside their try blocks.
     */
    private MediaPlaybackService player = null;
    /**
     * On a metadata change this looks up the new track by the service's audio id and sets the
     * favorite icon by whether that id is in the favorites list. It also updates title and artist
     * and sets the pause icon.
     */
    private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                AudioData audioData = DataHolderNew.listMusicById.get(player.getAudioId());
                String playlistIds = mediaApp.database.getFavoriteDao().getFavoriteIds();
                if (!TextUtils.isEmpty(playlistIds)) {
                    // The stored ids are split on the two-character separator, and the numeric
                    // track id is converted to text for the contains check, so an entry matches
                    // only if it has exactly the same digits.
                    List<String> playlistList = Arrays.asList(playlistIds.split("\u00a5\u00a5"));
                    if (playlistList.contains("" + audioData.getId())) {
                        favoriteImage.setImageResource(R.drawable.drive_mode_favorite_selected);
                        // The selected state also clears any color filter so the icon shows its
                        // own colors; the unselected branches leave the filter as it was.
                        favoriteImage.clearColorFilter();
                    } else {
                        favoriteImage.setImageResource(R.drawable.drive_mode_favorite_unselect);
                    }
                } else {
                    favoriteImage.setImageResource(R.drawable.drive_mode_favorite_unselect);
                }
                titleText.setText(audioData.getDisplayName());
                artistText.setText(audioData.getArtist());
                if (playPauseButton != null)
                    playPauseButton.setIconResource(R.drawable.drive_mode_ic_pause);
            } catch (Exception e) {
            }

        }
    };
    /**
     * This receiver is registered only for the paused action, so it only ever sets the play icon.
     */
    private BroadcastReceiver playStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playPauseButton != null)
                playPauseButton.setIconResource(R.drawable.drive_mode_ic_play);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_mode);
        favoriteImage = findViewById(R.id.activity_drive_mode_ivFavorite);
        repeatImage = findViewById(R.id.activity_drive_mode_ivRepeat);
        titleText = findViewById(R.id.activity_drive_mode_tvTitle);
        artistText = findViewById(R.id.activity_drive_mode_tvArtist);
        prevImage = findViewById(R.id.activity_drive_mode_ivPrev);
        playPauseButton = findViewById(R.id.activity_drive_mode_ivPlay);
        nextImage = findViewById(R.id.activity_drive_mode_ivNext);

        // The cast requires the application object to be App; the settings instance must be
        // fetched here because the repeat icon switch below reads it.
        mediaApp = (App) app;
        repeatSettings = AppSettings.getInstance(mediaApp.database.getSettingDao());

        try {
            AppSettings.getInstance(mediaApp.database.getSettingDao());
        } catch (Exception e) {
        }

        player = PlayerManager.ServiceHolder.getService();
        findViewById(R.id.activity_drive_mode_actionbar_ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.activity_drive_mode_actionbar_ivPlaying).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PlayingListActicity.class);
                startActivity(intent);
            }
        });
        favoriteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A track whose id is already in the favorites string is removed from the playlist
                // whose name equals the favorite string resource; otherwise it is added. An empty
                // favorites string always leads to adding. Only the first playlist with that name
                // is changed.
                try {
                    AudioData audioData = DataHolderNew.listMusicById.get(player.getAudioId());
                    String playlistIds = mediaApp.database.getFavoriteDao().getFavoriteIds();
                    if (!TextUtils.isEmpty(playlistIds)) {
                        List<String> playlistList = Arrays.asList(playlistIds.split("\u00a5\u00a5"));
                        if (playlistList.contains("" + audioData.getId())) {
                            List<Playlist> playlists = Playlist.loadPlaylists(mediaApp.database.getFavoriteDao(), activity);
                            for (Playlist playlist : playlists) {
                                if (playlist.getName().equals(activity.getString(R.string.playlist_name_favorite))) {
                                    playlist.removeSong(audioData.getId());
                                    break;
                                }
                            }
                            Toast.makeText(activity, activity.getString(R.string.list_audio_library_popup_love_msg_remove), Toast.LENGTH_SHORT).show();
                            favoriteImage.setImageResource(R.drawable.drive_mode_favorite_unselect);
                        } else {
                            List<Playlist> playlists = Playlist.loadPlaylists(mediaApp.database.getFavoriteDao(), activity);
                            for (Playlist playlist : playlists) {
                                if (playlist.getName().equals(activity.getString(R.string.playlist_name_favorite))) {
                                    playlist.addSong(audioData.getId());
                                    break;
                                }
                            }
                            Toast.makeText(activity, activity.getString(R.string.list_audio_library_popup_love_msg), Toast.LENGTH_SHORT).show();
                            favoriteImage.setImageResource(R.drawable.drive_mode_favorite_selected);
                            favoriteImage.clearColorFilter();
                        }
                    } else {
                        List<Playlist> playlists = Playlist.loadPlaylists(mediaApp.database.getFavoriteDao(), activity);
                        for (Playlist playlist : playlists) {
                            if (playlist.getName().equals(activity.getString(R.string.playlist_name_favorite))) {
                                playlist.addSong(audioData.getId());
                                break;
                            }
                        }
                        Toast.makeText(activity, activity.getString(R.string.list_audio_library_popup_love_msg), Toast.LENGTH_SHORT).show();
                        favoriteImage.setImageResource(R.drawable.drive_mode_favorite_selected);
                        favoriteImage.clearColorFilter();
                    }
                } catch (Exception e) {
                }

            }
        });

        // The icon reflects the stored mode: 1 and 2 have their own icons, and any other value,
        // including 0, shows the none icon.
        switch (repeatSettings.repeatMode) {
            default:
                repeatImage.setImageResource(R.drawable.drive_mode_repeate_none);
                break;

            case 1:
                repeatImage.setImageResource(R.drawable.drive_mode_repeate_one);
                break;

            case 2:
                repeatImage.setImageResource(R.drawable.drive_mode_repeate_all);
                break;
        }
        // cycles the repeat mode 1 -> 2 -> 0 -> 1
        repeatImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Values other than 1 and 2 fall into default and become 1, so an unexpected
                    // stored mode rejoins the cycle at 1 on the next tap.
                    switch (repeatSettings.repeatMode) {
                        default:
                            repeatImage.setImageResource(2131231102);
                            player.setRepeatMode(1);
                            repeatSettings.setRepeatMode(1);
                            break;

                        case 1:
                            repeatImage.setImageResource(2131231101);
                            player.setRepeatMode(2);
                            repeatSettings.setRepeatMode(2);
                            break;

                        case 2:
                            repeatImage.setImageResource(2131231104);
                            player.setRepeatMode(0);
                            repeatSettings.setRepeatMode(0);
                            break;
                    }
                } catch (Exception e) {
                }

            }
        });
        prevImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap reaches the service only when ImageUtils.canRunEverySecond returns true;
                // otherwise it is ignored.
                if (ImageUtils.canRunEverySecond()) {
                    try {
                        if (player != null)
                            player.prev();
                    } catch (Exception e) {
                    }
                }
            }
        });
        nextImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ImageUtils.canRunEverySecond()) {
                    try {
                        if (player != null)
                            player.next();
                    } catch (Exception e) {
                    }
                }
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (player != null) {
                        // This toggles based on the service's current state; the icon itself is
                        // changed by the broadcasts and onResume, not here.
                        if (player.isPlaying()) {
                            player.pause();
                        } else {
                            player.play();
                        }
                    }
                } catch (Exception e) {
                }

            }
        });
    }

    /**
     * Removing all callbacks and nulling progressHandler stops progressUpdater from posting again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The loop starts here, after onCreate has bound the views, and runs once per activity
        // instance.
        progressHandler = new Handler(Looper.getMainLooper());
        progressHandler.post(progressUpdater);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (player != null) {
                // This refreshes everything the receivers would have updated, because broadcasts
                // sent while the activity is stopped are not received; unlike metaChangedReceiver
                // it picks the play or pause icon from isPlaying.
                AudioData audioData = DataHolderNew.listMusicById.get(player.getAudioId());
                String playlistIds = mediaApp.database.getFavoriteDao().getFavoriteIds();
                if (!TextUtils.isEmpty(playlistIds)) {
                    List<String> playlistList = Arrays.asList(playlistIds.split("\u00a5\u00a5"));
                    if (playlistList.contains("" + audioData.getId())) {
                        favoriteImage.setImageResource(R.drawable.drive_mode_favorite_selected);
                        favoriteImage.clearColorFilter();
                    } else {
                        favoriteImage.setImageResource(R.drawable.drive_mode_favorite_unselect);
                    }
                } else {
                    favoriteImage.setImageResource(R.drawable.drive_mode_favorite_unselect);
                }
                titleText.setText(audioData.getDisplayName());
                artistText.setText(audioData.getArtist());


                if (player.isPlaying()) {
                    playPauseButton.setIconResource(R.drawable.drive_mode_ic_pause);
                } else {
                    playPauseButton.setIconResource(R.drawable.drive_mode_ic_play);
                }
            }
        } catch (Exception e){}
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on start and removed in onStop, so service updates reach this screen only
        // while it is visible.
        LocalBroadcastManager.getInstance(activity).registerReceiver(metaChangedReceiver, new IntentFilter(MediaPlaybackService.Companion.getActionMetaChanged()));
        LocalBroadcastManager.getInstance(activity).registerReceiver(playStateReceiver, new IntentFilter(MediaPlaybackService.Companion.getActionPaused()));
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Unregistering is wrapped so that a failure here does not interrupt the rest of teardown.
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(metaChangedReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(playStateReceiver);
        } catch (Exception e) {
        }
    }
}
