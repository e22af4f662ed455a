/*
 * Shows albums in a two-column grid, built from songs grouped by album name. It shows either every
 * album sorted by name, or only the albums named by the favorites playlist whose id is -2. Typing
 * in the search field cancels any pending FilterAlbumsTask and then either restores the full list
 * or starts a new task; that task filters allAlbums off the main thread and swaps its result into
 * shownAlbums. shownAlbums is the list the adapter was built with, so each change to it is
 * followed by notifyDataSetChanged and a no-data label update. A shuffle button slides away while
 * the list scrolls forward and plays a random song from a random shown album, and event-bus
 * messages fade a backdrop in and out around popups.
 */
package com.ixvodex.media.activity;

import android.animation.Animator;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Logger;
import app.text.StringUtils;
import app.theme.WallpaperActivity;
import app.adapter.AlbumAdapter;
import app.adapter.PlaylistActionListener;
import app.dialog.PopupMenus;
import app.playlist.Playlist;
import app.concurrent.ArtworkInfo;
import app.concurrent.ImageUtils;

import com.alnolor.base.view.TextViewExt;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.model.AppSettings;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AlbumActivity extends WallpaperActivity {
    private App musicApp;
    private AppCompatEditText etSearch;
    private TextViewExt tvTitle, tvNoData;
    private ImageView ivSearch, ivShuffle;
    private RecyclerView recyclerView;
    /**
     * allAlbums is filled once in onCreate and is the source every filter reads. shownAlbums is
     * the same object the adapter holds, so it is only ever cleared and refilled, never
     * reassigned; a new list would leave the adapter drawing the old one.
     */
    private ArrayList<Playlist> allAlbums = new ArrayList<>(), shownAlbums = new ArrayList<>();
    private AlbumAdapter adapter;
    /**
     * favoriteMode comes from the "favoritePlaylist" intent extra. animating is true from the
     * start of a shuffle-button slide until its onAnimationEnd, and it blocks further slides
     * meanwhile.
     */
    private boolean favoriteMode = false, animating = false;
    /**
     * The most recent filter task. Cancelling it before starting another keeps a slower, older
     * search from overwriting newer results, because AsyncTask skips onPostExecute for a cancelled
     * task.
     */
    private FilterAlbumsTask searchTask = null;
    private View bgPopupWidow;

    /**
     * Slides the shuffle button to translationY 0 to show it, or 68 dp down to hide it, over 400
     * ms. Scroll callbacks arrive many times per gesture, but this starts at most one slide: it
     * returns early while a slide runs or when the button is already in the requested state.
     */
    private void animateShuffleButton(boolean show) {
        if (animating) return;
        if (show) {
            if (ivShuffle.getTranslationY() != 0) {
                animating = true;
                ivShuffle.animate().translationY(0).setDuration(400).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }
        } else {
            if (ivShuffle.getTranslationY() == 0) {
                animating = true;
                // The 68 dp offset is converted to pixels for the current screen density; the show
                // branch simply tests for any non-zero offset.
                ivShuffle.animate().translationY(StringUtils.dpToPx(activity, 68)).setDuration(400).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }
        }
    }

    /**
     * After the superclass has handled a saved image, rebinds every album tile so the grid
     * reflects it.
     */
    @Override
    public void onImageSaved() {
        super.onImageSaved();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * A back press that closes an open popup menu is consumed there. Otherwise the keyboard is
     * hidden, with any failure ignored, before normal back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (PopupMenus.dismissCurrent()) return;
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
        } catch (Exception e) {
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        musicApp = app;
        setContentView(R.layout.activity_album);
        bgPopupWidow=findViewById(R.id.activity_album_bgPopupWindow);
        etSearch = (AppCompatEditText) findViewById(R.id.activity_album_actionbar_etSearch);
        tvTitle = (TextViewExt) findViewById(R.id.activity_album_actionbar_tvTitle);
        ivSearch = (ImageView) findViewById(R.id.activity_album_actionbar_ivSearch);
        recyclerView = (RecyclerView) findViewById(R.id.activity_album_rcView);
        tvNoData = (TextViewExt) findViewById(R.id.activity_album_tvNoData);
        ivShuffle = (ImageView) findViewById(R.id.activity_album_ivShuffle);
        // The search icon toggles modes by focus: when focused it hides the field and the
        // keyboard, otherwise it shows the field, focuses it and forces the keyboard up.
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (etSearch.hasFocus()) {
                    etSearch.setVisibility(View.GONE);
                    tvTitle.setVisibility(View.VISIBLE);
                    etSearch.clearFocus();
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                } else {
                    etSearch.setVisibility(View.VISIBLE);
                    tvTitle.setVisibility(View.GONE);
                    etSearch.requestFocus();
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                }
            }
        });
        // Keeps the icon and the field/title visibility in step with focus however focus is lost,
        // including clearFocus from the keyboard's search action.
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ivSearch.setImageResource(R.drawable.ic_close_white_48dp);
                    etSearch.setVisibility(View.VISIBLE);
                    tvTitle.setVisibility(View.GONE);
                } else {
                    ivSearch.setImageResource(R.drawable.ic_magnify_white_48dp);
                    etSearch.setVisibility(View.GONE);
                    tvTitle.setVisibility(View.VISIBLE);
                }
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Edits made while the field is unfocused are ignored. The query is normalized
                // here, once, with the same flags FilterAlbumsTask applies to album names, so both
                // sides compare in the same form.
                if (etSearch.isFocused()) {
                    String search = StringUtils.normalize(etSearch.getText().toString(), true, true);
                    if (searchTask != null && !searchTask.isCancelled())
                        searchTask.cancel(true);
                    // An empty query restores the full list at once on the main thread instead of
                    // starting a background pass.
                    if (search.isEmpty()) {
                        shownAlbums.clear();
                        shownAlbums.addAll(allAlbums);
                        adapter.notifyDataSetChanged();
                        if (shownAlbums.size() == 0) {
                            tvNoData.setVisibility(View.VISIBLE);
                        } else tvNoData.setVisibility(View.GONE);
                    } else {
                        // A fresh task object is created each time because an AsyncTask instance
                        // can be executed only once.
                        searchTask = new FilterAlbumsTask();
                        searchTask.execute(search);
                    }
                }
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key only closes the keyboard and drops focus; results already follow
                // each keystroke, and the filtered list stays shown after the field hides.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    etSearch.clearFocus();
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.activity_album_actionbar_ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        GridLayoutManager manager = new GridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A positive dy (the list moving toward later items) hides the button; zero or
                // negative shows it.
                if (dy > 0) {
                    animateShuffleButton(false);
                } else {
                    animateShuffleButton(true);
                }
            }
        });
        ivShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are throttled through canRunEverySecond, so rapid taps do not open several
                // queues.
                if (ImageUtils.canRunEverySecond()) {
                    try {
                        AppSettings s = AppSettings.getInstance(musicApp.database.getSettingDao());
                        MediaPlaybackService playbackService = PlayerManager.ServiceHolder.getService();
                        if (shownAlbums.size() > 0) {
                            // Picks a random album and then a random song in it. For example, with
                            // 4 shown albums nextInt(4) gives 0 to 3, and if that album has 10
                            // songs songIndex falls in 0 to 9; the queue holds all 10 ids and
                            // starts at that index.
                            int playlistIndex = new Random().nextInt(shownAlbums.size());
                            long[] ids = new long[shownAlbums.get(playlistIndex).getSongs().size()];
                            for (int i = 0; i < ids.length; i++) {
                                ids[i] = shownAlbums.get(playlistIndex).getSongs().get(i).getId();
                            }
                            int songIndex = new Random().nextInt(ids.length);
                            playbackService.openQueue(ids, songIndex);
                            // Records the folder id 3, the album name and the chosen song id in
                            // the app settings after the queue opens; all of it is skipped when no
                            // album is shown.
                            s.setLastFolderId(3L);
                            s.setFolderPath(shownAlbums.get(playlistIndex).getName());
                            s.setLastAudioId(ids[songIndex]);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
        // When the intent carries no extras, getExtras returns null, the exception is swallowed
        // and favoriteMode stays false.
        try {
            Bundle bundle = this.getIntent().getExtras();
            favoriteMode = bundle.getBoolean("favoritePlaylist", false);
        } catch (Exception e) {

        }
        try {
            if (favoriteMode) {
                com.ixvodex.media.setting.model.Playlist fav = null;
                for (com.ixvodex.media.setting.model.Playlist playlist : com.ixvodex.media.setting.model.Playlist.loadPlaylists(musicApp.database.getFavoriteDao(), activity)) {
                    // Only the first playlist whose getId() is -2 supplies the names of the
                    // favorite albums.
                    if (playlist.getId() == -2L) {
                        fav = playlist;
                        break;
                    }
                }
                // Favorite albums are taken in the album map's iteration order and are not sorted,
                // unlike the full list below.
                if (fav != null) {
                    ArrayList<String> addedNames = fav.getExtItemNames(activity);
                    // Each album whose name is in the favorites list becomes a Playlist wrapping
                    // that album's song list.
                    for (Map.Entry<String, ArrayList<AudioData>> entry : DataHolderNew.getListMusicByAlbum().entrySet()) {
                        if (addedNames.contains(entry.getKey())) {
                            Playlist album = new Playlist(entry.getKey(), entry.getValue());
                            album.setLimit(3);
                            allAlbums.add(album);
                        }
                    }
                }
            } else {
                for (Map.Entry<String, ArrayList<AudioData>> entry : DataHolderNew.getListMusicByAlbum().entrySet()) {
                    Playlist album = new Playlist(entry.getKey(), entry.getValue());
                    album.setLimit(3);
                    allAlbums.add(album);
                }
                // A case-insensitive name sort, so "abbey" comes before "Beta" although 'B' sorts
                // before 'a' in plain String order.
                Collections.sort(allAlbums, new Comparator<Playlist>() {
                    @Override
                    public int compare(Playlist o1, Playlist o2) {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                });
            }
            // Despite the names, onItemAdded opens the group popup menu for an album, and
            // onItemRemoved opens ListMusicActivity with type 3 and the album name.
            adapter = new AlbumAdapter(this, shownAlbums, new PlaylistActionListener() {
                @Override
                public void onItemAdded(Playlist playlist) {
                    PopupMenus.showGroupMenu(activity, playlist, recyclerView, new PopupMenus.ItemCallback() {
                        @Override
                        public void onItemDeleted() {
                            try {
                                // The album is removed from both lists, so a later search or an
                                // emptied query cannot bring it back.
                                allAlbums.remove(playlist);
                                shownAlbums.remove(playlist);
                            } catch (Exception e) {
                            }
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFavoriteChanged() {
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onArtworkReset() {
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onItemRemoved(Playlist playlist) {
                    Intent intent = new Intent(activity, ListMusicActivity.class);
                    intent.putExtra("type", 3);
                    intent.putExtra("name", playlist.getName());
                    startActivity(intent);
                }
            });
            recyclerView.setAdapter(adapter);
            // The grid starts with every loaded album shown and the no-data label set to match.
            shownAlbums.addAll(allAlbums);
            adapter.notifyDataSetChanged();
            if (shownAlbums.size() == 0) {
                tvNoData.setVisibility(View.VISIBLE);
            } else tvNoData.setVisibility(View.GONE);
        } catch (Exception e) {
            // Any failure while loading or building the list is logged, and the grid stays as far
            // as it got.
            Logger.error("createListAlbum", e);
        }
    }

    /**
     * Filters allAlbums off the main thread and publishes on the main thread. The result is sorted
     * by name even in favorite mode, so a search can reorder favorites.
     */
    class FilterAlbumsTask extends AsyncTask<String, Void, ArrayList<Playlist>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background pass, so the no-data label stays
            // hidden until results arrive.
            tvNoData.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<Playlist> doInBackground(final String... params) {
            ArrayList<Playlist> filteredList = new ArrayList<>();
            for (Playlist p : allAlbums) {
                // A plain substring test on normalized names. For example, a normalized query
                // "love" matches an album whose normalized name is "endless love songs".
                if (StringUtils.normalize(p.getName(), true, true).contains(params[0])) {
                    filteredList.add(p);
                }
            }
            Collections.sort(filteredList, new Comparator<Playlist>() {
                @Override
                public int compare(Playlist o1, Playlist o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
            return filteredList;
        }

        @Override
        protected void onPostExecute(ArrayList<Playlist> playlists) {
            super.onPostExecute(playlists);
            // Runs on the main thread only for a task that was not cancelled, and replaces the
            // adapter's list in place.
            shownAlbums.clear();
            shownAlbums.addAll(playlists);
            adapter.notifyDataSetChanged();
            if (shownAlbums.size() == 0) {
                tvNoData.setVisibility(View.VISIBLE);
            } else tvNoData.setVisibility(View.GONE);
        }
    }
    /**
     * Receives event-bus messages on the main thread after the superclass has handled them.
     * Opening a popup fades the backdrop to full opacity and closing fades it out;
     * "action_gen_new_data" and unknown keys do nothing here, and any exception is dropped.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ArtworkInfo info){
        super.onMessageEvent(info);
        try {
            switch (info.getKey()) {
                case "action_gen_new_data":
                    break;
                case "action_list_file_open_popup":
                    bgPopupWidow.animate().setDuration(400).alpha(1).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            // Made visible as the fade begins, otherwise the rise in alpha would
                            // not show on screen.
                            bgPopupWidow.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).start();
                    break;
                case "action_list_file_close_popup":
                    bgPopupWidow.animate().setDuration(400).alpha(0).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Set to GONE only once the fade-out ends, so the fade stays visible
                            // and the backdrop then stops taking touches.
                            bgPopupWidow.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).start();
                    break;
            }
        }catch (Exception e){}
    }
}
