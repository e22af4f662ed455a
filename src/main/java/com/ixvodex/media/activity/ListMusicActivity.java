/*
 * Shows the songs of one playlist, folder, artist or album, chosen by the intent extras "type" (0
 * to 3) and "name", and plays them through the shared MediaPlaybackService. onCreate fills
 * musicList from a stored playlist or the DataHolderNew maps and passes it through AdInserter. It
 * then copies the result into displayedList for the adapter and wires the play-all, shuffle,
 * favorite and transport buttons. While the activity is started, a handler polls the playback
 * position every second and local broadcasts refresh the mini-player bottom bar; onStart sets both
 * up and onStop removes them. The header artwork and the favorite toggle depend on the list type.
 */
package com.ixvodex.media.activity;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;
import app.util.Logger;
import app.text.StringUtils;
import app.theme.WallpaperActivity;
import app.adapter.LocalAudioAdapter;
import app.adapter.OnAudioItemListener;
import app.dialog.AdInserter;
import app.dialog.PopupMenus;
import app.concurrent.ArtworkInfo;
import app.concurrent.ImageUtils;
import app.concurrent.SpacingDecoration;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.alnolor.base.model.BaseTypeface;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.model.AppSettings;
import com.ixvodex.media.setting.model.Playlist;
import com.ixvodex.media.view.HomeBottomBarCenter;
import com.redplayer.redmusicplayer.musicplayer.R;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity field used throughout is inherited from WallpaperActivity, which also declares the
 * onImageSaved and onMessageEvent hooks overridden here.
 */
public class ListMusicActivity extends WallpaperActivity {

  /**
   * What codes for messageHandler: progress ticks re-post themselves, while the browser code shows
   * a blocking error dialog.
   */
  private static final int MESSAGE_UPDATE_PROGRESS = 1;
  private static final int MESSAGE_UPDATE_BROWSER = 2;

  private RecyclerView recyclerView;
  private LocalAudioAdapter musicAdapter;
  private HomeBottomBarCenter bottomBar;
  private ImageView nextButton;
  private ImageView prevButton;
  private ImageView playAllButton;
  private ImageView artworkView;
  private TextView titleView;
  private MediaPlaybackService playerService;
  /**
   * 0 is a stored playlist, 1 a folder, 2 an artist and 3 an album, matching the countLabel string
   * each branch of onCreate picks.
   */
  private int listType = 0;
  private TextView sizeView;
  /**
   * Built only for types 1 to 3, with its limit set to the same number as listType; loadArtwork
   * branches on that limit.
   */
  private app.playlist.Playlist listPlaylist;
  private App app;
  /**
   * Set only for type 0, when "name" parses to the id of a stored playlist; stays null otherwise.
   */
  private Playlist playlist;
  private String title = "";
  /**
   * Prefix for the size line; when it is empty the " - " separator is left out too.
   */
  private String countLabel = "";
  /**
   * Full song list after ads are inserted; play-all and shuffle build their queues from it.
   */
  private ArrayList<AudioData> musicList;
  /**
   * Same rows as musicList, owned by the adapter; item clicks and the size label read it, so
   * removals must touch both lists.
   */
  private ArrayList<AudioData> displayedList;
  private AppSettings playbackPreferences;
  /**
   * Raw "name" extra: a playlist id for type 0, a folder path for type 1, or an artist or album
   * name for types 2 and 3.
   */
  private String itemName;
  /**
   * True while the shuffle button slide is running, so scroll events arriving mid-animation are
   * ignored.
   */
  private boolean isAnimating;
  private ImageView shuffleButton;
  private View popupBackground;
  private ImageView favoriteButton;

  /**
   * Runs on the main thread, so progress updates and the dialog can touch views directly.
   */
  @SuppressLint("HandlerLeak")
  private Handler messageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case MESSAGE_UPDATE_PROGRESS:
          // updateProgress always returns 1000, so the progress bar refreshes about once a second
          // for as long as the loop keeps re-posting.
          long delay = updateProgress();
          scheduleProgressUpdate(delay);
          break;
        case MESSAGE_UPDATE_BROWSER:
          // Non-cancelable dialog; its only button finishes the activity.
          new AlertDialog.Builder(activity)
              .setTitle(getString(R.string.service_start_error_title))
              .setMessage(getString(R.string.service_start_error_msg))
              .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  activity.finish();
                }
              }).setCancelable(false).show();
          break;
      }
    }
  };
  /**
   * When true, scheduleProgressUpdate stops re-posting, which ends the progress loop after the
   * current tick.
   */
  private boolean timerDisabled;

  /**
   * Keeps at most one pending progress message: the queued one is removed before the new one is
   * sent, so repeated calls from onStart and handleMessage do not stack up timers.
   */
  private void scheduleProgressUpdate(long delay) {
    if (!timerDisabled) {
      Message msg = messageHandler.obtainMessage(MESSAGE_UPDATE_PROGRESS);
      messageHandler.removeMessages(MESSAGE_UPDATE_PROGRESS);
      messageHandler.sendMessageDelayed(msg, delay);
    }
  }

  /**
   * Pushes position and duration to the bottom bar and returns the delay before the next tick; a
   * missing service or any exception still yields 1000 ms, so polling goes on until the service
   * becomes available.
   */
  private long updateProgress() {
    try {
      if (playerService == null) {
        return 1000;
      }
      bottomBar.setProgress(playerService.getPosition(), playerService.getDuration());
    } catch (Exception e) {
    }
    return 1000;
  }

  /**
   * Fills the header image. Type 0 uses the playlist's album art or thumbnail. Types 1 to 3 use a
   * tinted folder icon, or a user-saved image under the app files dir falling back to the
   * DataHolderNew art maps. Both branches are checked, but only one of playlist and listPlaylist
   * is set by onCreate.
   */
  private void loadArtwork() {
    if (artworkView != null) {
      if (playlist != null) {
        // No art path: a bitmap from loadThumbnail is used if present and not recycled; otherwise
        // the default song icon is tinted with the accent color.
        if (TextUtils.isEmpty(playlist.getAlbumArt())) {
          Bitmap bm = playlist.loadThumbnail(this);
          if (bm == null || bm.isRecycled()) {
            artworkView.setImageResource(R.drawable.ext_ic_song);
            artworkView.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent),
                PorterDuff.Mode.SRC_IN);
          } else {
            Glide.with(this).load(bm).apply(RequestOptions.bitmapTransform(
                new RoundedCornersTransformation(ImageUtils.getCornerRadius(), 0)))
                .into(artworkView);
          }
        } else {
          RequestBuilder<Drawable> requestCreator =
              Glide.with(this).load(playlist.getAlbumArt());
          RequestOptions.placeholderOf(R.drawable.ext_ic_song);
          requestCreator.apply(RequestOptions
              .bitmapTransform(new RoundedCornersTransformation(ImageUtils.getCornerRadius(), 0))).into(artworkView);
        }
      }
      // Limit 1 is a folder, 2 an artist and 3 an album, mirroring listType.
      if (listPlaylist != null) {
        if (listPlaylist.getLimit() == 1) {
          artworkView.setImageResource(R.drawable.md_folder_temp);
          artworkView.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent),
              PorterDuff.Mode.SRC_IN);
        } else if (listPlaylist.getLimit() == 2) {
          // A saved artist image lives at filesDir/img/ext_artist_<name>.png; for an artist named
          // X the path ends in "/img/ext_artist_X.png".
          String path =
              ScreenUtils.getAppContext().getFilesDir().getPath() + "/img/ext_artist_" + itemName
                  + ".png";
          if (new File(path).exists()) {
            // Skipping the memory cache means an image rewritten under the same path is read again
            // rather than served from memory; the album thumbnail file is shown while it loads.
            Glide.with(this)
                .load(new File(path))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .thumbnail(Glide.with(this).load(ImageUtils.getAlbumThumbnailFile(itemName)))
                .into(artworkView);
          } else {
            // No saved image, so the artist's entry in the folder-art map is loaded, with the same
            // thumbnail first.
            Glide.with(this)
                .load(DataHolderNew.getFolderArtByArtist().get(itemName))
                .thumbnail(Glide.with(this).load(ImageUtils.getAlbumThumbnailFile(itemName)))
                .into(artworkView);
          }
        } else if (listPlaylist.getLimit() == 3) {
          // Same scheme as artists, with the ext_album_ prefix.
          String path =
              ScreenUtils.getAppContext().getFilesDir().getPath() + "/img/ext_album_" + itemName
                  + ".png";
          if (new File(path).exists()) {
            Glide.with(this)
                .load(new File(path))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .thumbnail(Glide.with(this).load(ImageUtils.getAlbumThumbnailFile(itemName)))
                .into(artworkView);
          } else {
            Glide.with(this)
                .load(DataHolderNew.getFolderArtByAlbum().get(itemName))
                .thumbnail(Glide.with(this).load(ImageUtils.getAlbumThumbnailFile(itemName)))
                .into(artworkView);
          }
        }
      }
    }
  }

  /**
   * @param show - show the controls or not
   */
  private void setBottomControlsVisible(boolean show) {
    // A show or hide request while a slide is running is dropped, not queued; the next scroll
    // event repeats the request.
    if (isAnimating) return;
    if (show) {
      // Translation 0 means the button is already in place, so showing only animates when it is
      // offset.
      if (shuffleButton.getTranslationY() != 0) {
        isAnimating = true;
        shuffleButton.animate().translationY(0).setDuration(400).setListener(new Animator.AnimatorListener() {
          @Override public void onAnimationStart(Animator animation) {

          }

          @Override public void onAnimationEnd(Animator animation) {
            isAnimating = false;
          }

          @Override public void onAnimationCancel(Animator animation) {

          }

          @Override public void onAnimationRepeat(Animator animation) {

          }
        }).start();
      }
    } else {
      // Hiding slides the button 68 dp down over 400 ms, and only from its resting position.
      if (shuffleButton.getTranslationY() == 0) {
        isAnimating = true;
        shuffleButton.animate().translationY(StringUtils.dpToPx(activity, 68)).setDuration(400).setListener(new Animator.AnimatorListener() {
          @Override public void onAnimationStart(Animator animation) {
          }

          @Override public void onAnimationEnd(Animator animation) {
            isAnimating = false;
          }

          @Override public void onAnimationCancel(Animator animation) {

          }

          @Override public void onAnimationRepeat(Animator animation) {

          }
        }).start();
      }
    }
  }

  /**
   * Refreshes the mini-player from the service. cleanImage is passed to setAudio; onResume passes
   * true, the broadcast receivers pass false.
   */
  private void updateBottomBar(boolean cleanImage) {
    try {
      if (playerService == null || bottomBar == null) {
        bottomBar.stopRotation();
        return;
      }
      // Rotation stops when paused, but setAudio below still receives the playing state.
      if (!playerService.isPlaying()) {
        bottomBar.stopRotation();
      }

      // First choice is the track the service reports. The fallbacks below run only if this lookup
      // or setAudio throws, not when the map simply has no entry.
      try {
        AudioData audioData =
            DataHolderNew.listMusicById.get(playerService.getAudioId());
        bottomBar.setAudio(audioData, cleanImage, playerService.isPlaying());
        return;
      } catch (Exception ignored) {
      }

      // Second choice is the last audio id saved in the settings.
      try {
        AudioData audioData =
            DataHolderNew.listMusicById.get(playbackPreferences.lastAudioId);
        bottomBar.setAudio(audioData, cleanImage, playerService.isPlaying());
        return;
      } catch (Exception ignored) {
      }
      try {
        bottomBar.stopRotation();
      } catch (Exception ignored) {
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Saved images can change both row artwork and the header, so both are redrawn.
   */
  @Override
  public void onImageSaved() {
    super.onImageSaved();
    if (musicAdapter != null) musicAdapter.notifyDataSetChanged();
    loadArtwork();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // For request code 123, the songs are reloaded from the current playlist, and only in a type 0
    // list where the playlist was found.
    if (requestCode == 123 && playlist != null) {
      musicList.clear();
      musicList.addAll(playlist.getSongs());

      // Ads are inserted again after the reload, so both lists keep the same layout as in
      // onCreate.
      AdInserter.insertAds(this, musicList);

      displayedList.clear();
      displayedList.addAll(musicList);

      try {
        // The count comes from AdInserter.removeAds(displayedList), not from the raw row count.
        // For example, with countLabel "Album" and 12 entries left after removeAds, the text is
        // "Album - 12 " followed by the item label.
        sizeView.setText(
            (countLabel.isEmpty() ? "" : countLabel + " - ") + AdInserter.removeAds(displayedList).size()
                + " "
                + getString(R.string.list_music_size_item));
      } catch (Exception e) {
      }
      if (musicAdapter != null) musicAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onBackPressed() {
    // An open popup menu takes the back press first; the activity closes only when none was
    // showing.
    if (PopupMenus.dismissCurrent()) return;
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_list_music);

    favoriteButton = findViewById(R.id.fragment_list_music_ivFavorite);
    popupBackground = findViewById(R.id.fragment_list_music_bgPopupWindow);
    shuffleButton = findViewById(R.id.fragment_list_music_ivShuffle);

    // Both lists exist before any early return, so later callbacks never see them null.
    musicList = new ArrayList<>();
    displayedList = new ArrayList<>();

    app = (App) getApplication();
    playerService = PlayerManager.ServiceHolder.getService();
    playbackPreferences = AppSettings.getInstance(app.database.getSettingDao());

    sizeView = findViewById(R.id.tvListFolderSize);
    recyclerView = findViewById(R.id.listMusicFile);
    titleView = findViewById(R.id.tvListFolderName);
    bottomBar = findViewById(R.id.imgSubAlbum);
    prevButton = findViewById(R.id.btnSubPrev);
    nextButton = findViewById(R.id.btnSubNext);
    playAllButton = findViewById(R.id.listPlayAllBtn);

    // Without extras there is no type or name, so the activity closes right away.
    if (getIntent().getExtras() == null) {
      finish();
      return;
    }
    // A missing "type" extra reads as 0, the playlist case.
    listType = getIntent().getExtras().getInt("type");
    itemName = getIntent().getExtras().getString("name");
    title = itemName;

    // Any failure inside the switch, such as a missing map entry or unparsable id, is logged and
    // the screen opens with whatever was loaded so far.
    try {
      switch (listType) {
        case 0:
          countLabel = getString(R.string.list_music_size_playlist);
          // The name "$$$" skips the lookup, leaving the list empty and playlist null.
          if (!itemName.equals("$$$")) {
            // The playlist id travels as the name string and is matched against the ids of the
            // loaded playlists.
            long playlistId = Long.parseLong(itemName);
            List<Playlist> playlists = Playlist.loadPlaylists(app.database.getFavoriteDao(), activity);
            for (Playlist pl : playlists) {
              if (pl.getId() == playlistId) {
                playlist = pl;
                break;
              }
            }
            musicList.addAll(playlist.getSongs());
            title = playlist.name;
            loadArtwork();
          }
          break;
        case 1:
          countLabel = getString(R.string.list_music_size_folder);
          musicList.addAll(DataHolderNew.listMusicByFolder.get(itemName));
          // The title shows only the last path segment of the folder, while itemName keeps the
          // full path for lookups and settings.
          title = new File(title).getName();
          listPlaylist = new app.playlist.Playlist();
          listPlaylist.setName(itemName);
          listPlaylist.setSongs(DataHolderNew.listMusicByFolder.get(itemName));
          listPlaylist.setLimit(1);

          // The favorites playlist with id -3 holds favorite folders, -1 artists and -2 albums, as
          // the toast messages in the click listener below confirm.
          Playlist tmpPlaylist = null;

          List<Playlist> playlists =
              Playlist.loadPlaylists(app.database.getFavoriteDao(), this);
          for (Playlist pl : playlists) {
            if (pl.getId() == -3) {
              tmpPlaylist = pl;
              break;
            }
          }

          // The heart button is hidden when the matching favorites playlist does not exist; filled
          // means this item is already in it.
          if (tmpPlaylist != null) {
            favoriteButton.setVisibility(View.VISIBLE);
            if (tmpPlaylist.hasExtItem(this, itemName)) {
              favoriteButton.setImageResource(R.drawable.ext_ic_favorite_circle);
            } else {
              favoriteButton.setImageResource(R.drawable.ext_ic_favorite_border_circle);
            }
          } else {
            favoriteButton.setVisibility(View.GONE);
          }

          loadArtwork();
          break;
        case 2:
          // Same as the folder case, but keyed on artist name with favorites id -1.
          countLabel = getString(R.string.list_music_size_artist);
          musicList.addAll(DataHolderNew.listMusicByArtist.get(itemName));
          listPlaylist = new app.playlist.Playlist();
          listPlaylist.setName(itemName);
          listPlaylist.setSongs(DataHolderNew.listMusicByArtist.get(itemName));
          listPlaylist.setLimit(2);

          tmpPlaylist = null;

          playlists =
              Playlist.loadPlaylists(app.database.getFavoriteDao(), this);
          for (Playlist pl : playlists) {
            if (pl.getId() == -1) {
              tmpPlaylist = pl;
              break;
            }
          }

          if (tmpPlaylist != null) {
            favoriteButton.setVisibility(View.VISIBLE);
            if (tmpPlaylist.hasExtItem(this, itemName)) {
              favoriteButton.setImageResource(R.drawable.ext_ic_favorite_circle);
            } else {
              favoriteButton.setImageResource(R.drawable.ext_ic_favorite_border_circle);
            }
          } else {
            favoriteButton.setVisibility(View.GONE);
          }

          loadArtwork();
          break;
        case 3:
          // Album case, favorites id -2.
          countLabel = getString(R.string.list_music_size_album);
          musicList.addAll(DataHolderNew.listMusicByAlbum.get(itemName));

          listPlaylist = new app.playlist.Playlist();
          listPlaylist.setName(itemName);
          listPlaylist.setSongs(DataHolderNew.getListMusicByAlbum().get(itemName));
          listPlaylist.setLimit(3);

          tmpPlaylist = null;

          playlists =
              Playlist.loadPlaylists(app.database.getFavoriteDao(), this);
          for (Playlist pl : playlists) {
            if (pl.getId() == -2) {
              tmpPlaylist = pl;
              break;
            }
          }

          if (tmpPlaylist != null) {
            favoriteButton.setVisibility(View.VISIBLE);
            if (tmpPlaylist.hasExtItem(this, itemName)) {
              favoriteButton.setImageResource(R.drawable.ext_ic_favorite_circle);
            } else {
              favoriteButton.setImageResource(R.drawable.ext_ic_favorite_border_circle);
            }
          } else {
            favoriteButton.setVisibility(View.GONE);
          }

          loadArtwork();
          break;
      }
    } catch (Exception e) {
      Logger.error("list music", e);
    }

    // Ads are inserted after the switch, so every list type gets them, including an empty or
    // partly loaded list.
    AdInserter.insertAds(this, musicList);

    // displayedList starts as a copy of musicList and afterwards is changed only by the adapter
    // callbacks below.
    displayedList.addAll(musicList);

    favoriteButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Type 0 playlists have no favorite toggle; for the others the id is derived from the
        // type, e.g. type 2 gives -1.
        if (listType == 2 || listType == 3 || listType == 1) {
          long id = listType == 1 ? -3 : listType == 2 ? -1 : -2;
          Playlist tmpPlaylist = null;

          // Favorites are reloaded on every tap, so the state checked is the stored one, not the
          // one read in onCreate.
          List<Playlist> playlists =
              Playlist.loadPlaylists(app.database.getFavoriteDao(), ListMusicActivity.this);
          for (Playlist pl : playlists) {
            if (pl.getId() == id) {
              tmpPlaylist = pl;
              break;
            }
          }

          // The icon is switched before the store is updated, then a toast names the kind of item
          // added or removed.
          if (tmpPlaylist != null) {
            if (tmpPlaylist.hasExtItem(ListMusicActivity.this, itemName)) {
              favoriteButton.setImageResource(R.drawable.ext_ic_favorite_border_circle);
              tmpPlaylist.removeExtItem(ListMusicActivity.this, itemName);
              if (id == -1) {
                Toast.makeText(activity, getString(R.string.list_item234_popup_love_msg_remove_artist),
                    Toast.LENGTH_SHORT).show();
              } else if (id == -2) {
                Toast.makeText(activity, getString(R.string.list_item234_popup_love_msg_remove_album),
                    Toast.LENGTH_SHORT).show();
              } else {
                Toast.makeText(activity, getString(R.string.list_item234_popup_love_msg_remove_folder),
                    Toast.LENGTH_SHORT).show();
              }
            } else {
              favoriteButton.setImageResource(R.drawable.ext_ic_favorite_circle);
              tmpPlaylist.addExtItem(ListMusicActivity.this, itemName);
              if (id == -1) {
                Toast.makeText(activity, getString(R.string.list_item234_popup_love_msg_add_artist),
                    Toast.LENGTH_SHORT).show();
              } else if (id == -2) {
                Toast.makeText(activity, getString(R.string.list_item234_popup_love_msg_add_album),
                    Toast.LENGTH_SHORT).show();
              } else {
                Toast.makeText(activity, getString(R.string.list_item234_popup_love_msg_add_folder),
                    Toast.LENGTH_SHORT).show();
              }
            }
          }
        }
      }
    });

    musicAdapter =
        new LocalAudioAdapter(listType, activity, displayedList, new OnAudioItemListener() {
          @Override
          public void onItemClick(AudioData audioData) {
            try {
              // Ads are removed before building the queue, so queue indices count songs only.
              ArrayList<AudioData> musics = AdInserter.removeAds(displayedList);
              int size = musics.size();
              long[] ids = new long[size];
              int position = 0;
              // The loop does not break, so the last row with a matching id wins; for ids [5, 9,
              // 5] and a click on id 5, position becomes 2. If no id matches, position stays 0.
              for (int i = 0; i < size; i++) {
                ids[i] = musics.get(i).getId();
                if (ids[i] == audioData.getId()) {
                  position = i;
                }
              }
              // The service may have been unavailable in onCreate, so it is fetched again here.
              if (playerService == null) playerService = PlayerManager.ServiceHolder.getService();
              playerService.openQueue(ids, position);
              // The folder path, list type and started track are saved, so the last-played context
              // can be restored from settings.
              playbackPreferences.setFolderPath(itemName);
              playbackPreferences.setLastFolderId(listType);
              playbackPreferences.setLastAudioId(ids[position]);
            } catch (Exception e) {
            }
          }

          @Override
          public void onMoreClick(AudioData audioData) {
            // The last argument is true only for type 0, telling the menu whether the item sits in
            // a stored playlist.
            PopupMenus.showLocalMenu(ListMusicActivity.this.activity, audioData, recyclerView,
                new PopupMenus.LocalCallback() {
                  @Override
                  public void onDeleteClicked() {
                    // Only the "remove from list" path of a real stored playlist lands here; other
                    // list types ignore it.
                    if (listType == 0) {
                      if (!itemName.equals("$$$")) {
                        // The index is taken from the playlist's own song list, which has no ads,
                        // so it can differ from the row position.
                        playlist.removeSongAt(playlist.getSongs().indexOf(audioData));
                        displayedList.remove(audioData);
                        musicList.remove(audioData);
                        musicAdapter.notifyDataSetChanged();

                        try {
                          sizeView.setText((countLabel.isEmpty() ? "" : countLabel + " - ")
                              + AdInserter.removeAds(displayedList).size() + " "
                              + getString(R.string.list_music_size_item));
                        } catch (Exception e) {
                        }
                      }
                    }
                  }

                  @Override
                  public void onArtworkChanged() {
                    if (musicAdapter != null) musicAdapter.notifyDataSetChanged();
                  }

                  @Override
                  public void onDeleted() {
                    try {
                      displayedList.remove(audioData);
                      musicList.remove(audioData);
                      musicAdapter.notifyDataSetChanged();

                      sizeView.setText((countLabel.isEmpty() ? "" : countLabel + " - ")
                          + AdInserter.removeAds(displayedList).size() + " " + getString(
                          R.string.list_music_size_item));
                    } catch (Exception e) {
                    }
                  }
                }, listType == 0);
          }

          @Override
          public void onArtistClick(AudioData audioData) {
            // Inside an artist list the artist link does nothing; elsewhere it opens this same
            // screen as an artist list.
            if (listType != 2) {
              Intent intent = new Intent(activity, ListMusicActivity.class);
              intent.putExtra("type", 2);
              intent.putExtra("name", audioData.getArtist());
              startActivity(intent);
            }
          }
        });
    recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    recyclerView.addItemDecoration(new SpacingDecoration(activity));
    recyclerView.setAdapter(musicAdapter);
    titleView.setText(title);
    // Sets the size line once at startup; the delete and result paths repeat the same formula.
    if (displayedList != null) {
      sizeView.setText((countLabel.isEmpty() ? "" : countLabel + " - ") + AdInserter.removeAds(
          displayedList).size()
          + " "
          + getString(R.string.list_music_size_item));
    }

    titleView.setTypeface(BaseTypeface.getInstance().getMedium());
    sizeView.setTypeface(BaseTypeface.getInstance().getRegular());

    // The bar shows the current audio only when playing; a paused or missing service just stops
    // the rotation until onResume calls updateBottomBar.
    try {
      if (playerService != null) {
        if (playerService.isPlaying()) {
          bottomBar.setAudio(app.currentAudio, true, true);
        } else {
          bottomBar.stopRotation();
        }
      } else {
        bottomBar.stopRotation();
      }
    } catch (Exception ignore) {
    }

    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps are dropped whenever ImageUtils.canRunEverySecond() returns false; play-all and
        // shuffle use the same check.
        if (!ImageUtils.canRunEverySecond()) return;
        try {
          if (playerService != null) {
            playerService.next();
          }
        } catch (Exception ignored) {
        }
      }
    });
    prevButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!ImageUtils.canRunEverySecond()) return;
        try {
          if (playerService != null) {
            playerService.prev();
          } else {
            bottomBar.stopRotation();
          }
        } catch (Exception ignored) {
        }
      }
    });

    // Both the mini-player layout and the bottom bar open the full player screen.
    findViewById(R.id.subPlayerLayout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(activity, PlayerActivity.class);
        startActivity(intent);
      }
    });

    bottomBar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(activity, PlayerActivity.class);
        startActivity(intent);
      }
    });

    playAllButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!ImageUtils.canRunEverySecond()) return;
        // An empty list does nothing, and ids[0] below is only read when there is at least one
        // entry.
        if (musicList != null && musicList.size() > 0) {
          // The queue comes from musicList, not displayedList, and starts at the first song after
          // ads are removed.
          ArrayList<AudioData> musics = AdInserter.removeAds(musicList);
          try {
            int size = musics.size();
            long[] ids = new long[size];

            for (int i = 0; i < size; i++) {
              ids[i] = musics.get(i).getId();
            }

            if (playerService == null) playerService = PlayerManager.ServiceHolder.getService();
            playerService.openQueue(ids, 0);
            playbackPreferences.setFolderPath(itemName);
            playbackPreferences.setLastFolderId(listType);
            playbackPreferences.setLastAudioId(ids[0]);
          } catch (Exception e) {
          }
        }
      }
    });

    // Scrolling down hides the shuffle button and any other movement, including dy of 0, shows it
    // again.
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
          int newState) {
        super.onScrollStateChanged(recyclerView, newState);
      }

      @Override public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0) {
          setBottomControlsVisible(false);
        } else {
          setBottomControlsVisible(true);
        }
      }
    });

    shuffleButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!ImageUtils.canRunEverySecond()) return;
        // Shuffle ListMusic
        try {
          // These locals shadow the fields, so the shuffle always uses a freshly fetched service
          // and settings instance.
          AppSettings playbackPreferences = AppSettings.getInstance(app.database.getSettingDao());
          MediaPlaybackService playerService = PlayerManager.ServiceHolder.getService();
          if (musicList != null && musicList.size() > 0) {
            ArrayList<AudioData> musics = AdInserter.removeAds(musicList);
            int size = musics.size();
            long[] ids = new long[size];

            for (int i = 0; i < size; i++) {
              ids[i] = musics.get(i).getId();
            }
            // Picks a start index in [0, size); with 4 songs it is 0 to 3, and the size check
            // above keeps nextInt from getting 0.
            int start = new Random().nextInt(size);
            playerService.openQueue(ids, start);
            playbackPreferences.setLastFolderId(listType);
            playbackPreferences.setFolderPath(itemName);
            playbackPreferences.setLastAudioId(ids[start]);
          }
        } catch (Exception e) {
        }
      }
    });
  }

  /**
   * Delivered by EventBus on the main thread, so the popup backdrop can be animated directly.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  @Override
  public void onMessageEvent(ArtworkInfo event) {
    super.onMessageEvent(event);
    try {
      switch (event.getKey()) {
        case "action_list_file_open_popup":
          popupBackground.animate().setDuration(400).alpha(1f).setListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
              // The backdrop becomes visible as the fade-in starts, and the closing branch sets it
              // GONE once the fade-out ends, so a hidden backdrop takes no touches.
              popupBackground.setVisibility(View.VISIBLE);
            }

            @Override public void onAnimationEnd(Animator animation) {

            }

            @Override public void onAnimationCancel(Animator animation) {

            }

            @Override public void onAnimationRepeat(Animator animation) {

            }
          }).start();
          break;
        case "action_list_file_close_popup":
          popupBackground.animate().setDuration(400).alpha(0f).setListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
            }

            @Override public void onAnimationEnd(Animator animation) {
              popupBackground.setVisibility(View.GONE);
            }

            @Override public void onAnimationCancel(Animator animation) {

            }

            @Override public void onAnimationRepeat(Animator animation) {

            }
          }).start();
          break;
      }
    } catch (Exception e) {
      Logger.info("error event bus playerActivity result: " + e.getMessage());
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Coming back may follow a track change made on another screen, so the bar and rows are
    // redrawn.
    if (playerService != null) updateBottomBar(true);
    if (musicAdapter != null) musicAdapter.notifyDataSetChanged();
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Restarts the one-second progress loop, calling updateProgress once right away to get the
    // first delay.
    timerDisabled = false;
    scheduleProgressUpdate(updateProgress());

    MediaPlaybackService.Companion actions = MediaPlaybackService.Companion;
    // Each receiver registered here is unregistered in onStop, so broadcasts only reach the
    // activity while it is started.
    LocalBroadcastManager.getInstance(activity).registerReceiver(trackChangedReceiver,
        new IntentFilter(actions.getActionMetaChanged()));
    LocalBroadcastManager.getInstance(activity).registerReceiver(playStateReceiver,
        new IntentFilter(actions.getActionPlayStateChanged()));
    LocalBroadcastManager.getInstance(activity).registerReceiver(queueChangedReceiver,
        new IntentFilter(actions.getActionQueueChanged()));
    LocalBroadcastManager.getInstance(activity).registerReceiver(favoriteChangedReceiver,
        new IntentFilter(actions.getActionQueueChanged()));
  }

  @Override
  protected void onStop() {
    timerDisabled = false;
    // Removing the pending message ends the progress loop while the activity is stopped; onStart
    // posts it again.
    messageHandler.removeMessages(MESSAGE_UPDATE_PROGRESS);
    LocalBroadcastManager.getInstance(activity).unregisterReceiver(trackChangedReceiver);
    LocalBroadcastManager.getInstance(activity).unregisterReceiver(playStateReceiver);
    LocalBroadcastManager.getInstance(activity).unregisterReceiver(queueChangedReceiver);
    LocalBroadcastManager.getInstance(activity).unregisterReceiver(favoriteChangedReceiver);
    super.onStop();
  }

  /**
   * Every receiver just re-reads state from the service through updateBottomBar, so the broadcast
   * extras are not needed.
   */
  private BroadcastReceiver playStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      updateBottomBar(false);
    }
  };

  private BroadcastReceiver trackChangedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      updateBottomBar(false);
    }
  };

  private BroadcastReceiver queueChangedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      updateBottomBar(false);
    }
  };

  private BroadcastReceiver favoriteChangedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      updateBottomBar(false);
    }
  };
}
