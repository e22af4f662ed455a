/*
 * Shows the library's artists as a two-column grid, each built from DataHolderNew's
 * artist-to-songs map, with search, a shuffle button and a favorites mode. onCreate wires the
 * views and starts LoadArtistsTask, which fills allArtists off the main thread. shownArtists is
 * the list the adapter draws; it is copied from allArtists or replaced by SearchArtistsTask
 * results. Typing in the search box cancels any running search before starting a new one, and an
 * empty query restores the full list at once. Event-bus messages dim the screen behind popups or
 * reload the data, and popup callbacks refresh or prune both lists.
 */
package com.ixvodex.media.activity;

import android.animation.Animator;
import android.content.Context;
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

import app.text.StringUtils;
import app.theme.WallpaperActivity;
import app.adapter.ArtistAdapter;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Artist grid screen with two modes. By default it shows every artist sorted by name. With the
 * "favoritePlaylist" extra it shows only the artists named in the saved playlist whose getId() is
 * -1.
 */
public class ArtistActivity extends WallpaperActivity {
    private App musicApp;
    private ImageView searchButton;
    private ImageView favoriteButton;
    private AppCompatEditText searchInput;
    private TextViewExt emptyView;
    private RecyclerView recyclerView;
    private ArtistAdapter adapter;
    private TextViewExt titleView;
    private ImageView shuffleButton;
    private View popupBackground;
    /**
     * Every artist from the last load; search filters from it and shuffle picks from it.
     */
    private ArrayList<Playlist> allArtists = new ArrayList<>();
    /**
     * The same list object the adapter renders, so it is cleared and refilled in place and then
     * followed by notifyDataSetChanged, never reassigned.
     */
    private ArrayList<Playlist> shownArtists = new ArrayList<>();
    /**
     * Set from the intent extra in onCreate before LoadArtistsTask runs, and read by that task to
     * choose the favorites-only load.
     */
    private boolean isFavoritePlaylist = false;
    /**
     * True while the shuffle button is sliding; calls that arrive meanwhile are dropped, so a
     * change of scroll direction mid-slide waits for a scroll event after the slide ends.
     */
    private boolean isAnimating = false;

    /**
     * Over 400 ms, slides the shuffle button back to its resting position when z is true, or 68dp
     * down out of view when false. Each branch starts only from the opposite position, so repeated
     * scroll events in one direction do nothing after the first slide.
     */
    private void animateShuffleButton(boolean z) {
        if (isAnimating) return;
        if (z) {
            if (shuffleButton.getTranslationY() != 0) {
                isAnimating = true;
                shuffleButton.animate().translationY(0).setDuration(400).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
            }
        } else {
            if (shuffleButton.getTranslationY() == 0) {
                isAnimating = true;
                shuffleButton.animate().translationY(StringUtils.dpToPx(activity, 68)).setDuration(400).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
            }
        }
    }

    @Override
    public void onImageSaved() {
        super.onImageSaved();
        if (adapter != null) {
            // Redraws every card so newly saved artwork appears.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open popup menu and stops there; only a later press leaves the
        // screen.
        if (PopupMenus.dismissCurrent()) {
            return;
        }

        // Hides the keyboard before leaving; any failure here is ignored so back still works.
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
        // Keeps the App instance for its database, which shuffle and the favorites load use.
        musicApp = app;

        setContentView(R.layout.activity_artist);

        popupBackground = findViewById(R.id.activity_artist_bgPopupWindow);

        searchInput = findViewById(R.id.activity_artist_actionbar_etSearch);
        titleView = findViewById(R.id.activity_artist_actionbar_tvTitle);
        searchButton = findViewById(R.id.activity_artist_actionbar_ivSearch);
        favoriteButton = findViewById(R.id.activity_artist_actionbar_ivFavorite);

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a second copy of this screen in favorites mode instead of filtering this
                // one.
                Intent intent = new Intent(ArtistActivity.this, ArtistActivity.class);
                intent.putExtra("favoritePlaylist", true);
                startActivity(intent);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles search. With focus it closes the box and the keyboard; otherwise it
                // opens the box, focuses it and forces the keyboard up.
                if (searchInput.hasFocus()) {
                    searchInput.setVisibility(View.GONE);
                    favoriteButton.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.VISIBLE);
                    searchInput.clearFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                } else {
                    searchInput.setVisibility(View.VISIBLE);
                    favoriteButton.setVisibility(View.GONE);
                    titleView.setVisibility(View.GONE);

                    searchInput.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        });

        // Focus drives the search UI. Gaining it swaps the title and favorite button for the input
        // and shows a close icon. Losing it restores them, which also covers the IME search key
        // and clearFocus calls elsewhere.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, boolean hasFocus) {
                if (hasFocus) {
                    searchButton.setImageResource(R.drawable.ic_close_white_48dp);
                    searchInput.setVisibility(View.VISIBLE);
                    favoriteButton.setVisibility(View.GONE);
                    titleView.setVisibility(View.GONE);
                } else {
                    searchButton.setImageResource(R.drawable.ic_search_white_48dp);
                    searchInput.setVisibility(View.GONE);
                    favoriteButton.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.VISIBLE);
                }
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reacts only while the box is focused, so text changes made without focus start
                // no search.
                if (searchInput.isFocused()) {
                    String searchQuery = StringUtils.normalize(
                            searchInput.getText().toString(),
                            true, true);
                    // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so an
                    // older, slower search cannot overwrite the newest results.
                    if (searchTask != null && !searchTask.isCancelled()) {
                        searchTask.cancel(true);
                    }
                    // An empty normalized query shows allArtists directly, with no background
                    // pass; clearing "ab" back to "" restores the whole grid.
                    if (searchQuery.isEmpty()) {
                        shownArtists.clear();
                        shownArtists.addAll(allArtists);
                        adapter.notifyDataSetChanged();
                        emptyView.setVisibility(shownArtists.isEmpty() ? View.VISIBLE : View.GONE);
                    } else {
                        // An AsyncTask can execute only once, so each query needs a new instance.
                        searchTask = new SearchArtistsTask();
                        searchTask.execute(searchQuery);
                    }
                }
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME search key only drops focus and hides the keyboard; the text watcher has
                // already updated the results.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchInput.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        View back = findViewById(R.id.activity_artist_actionbar_ivBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        shuffleButton = findViewById(R.id.activity_artist_ivShuffle);
        emptyView = findViewById(R.id.activity_artist_tvNoData);

        recyclerView = findViewById(R.id.activity_artist_rcView);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        // The adapter gets shownArtists by reference. onItemRemoved opens the artist's songs in
        // ListMusicActivity and onItemAdded shows the artist's popup menu; both hide the keyboard
        // first.
        adapter = new ArtistAdapter(activity, shownArtists, new PlaylistActionListener() {
            @Override
            public void onItemRemoved(final Playlist playlist) {
                // Hide keyboard first
                if (recyclerView != null) {
                    InputMethodManager inputManager = (InputMethodManager)
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                }

                Intent intent = new Intent(activity, ListMusicActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("name", playlist.getName());
                startActivity(intent);
            }

            @Override
            public void onItemAdded(final Playlist playlist) {
                // Hide keyboard
                if (recyclerView != null) {
                    InputMethodManager inputManager = (InputMethodManager)
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                }

                PopupMenus.showGroupMenu(ArtistActivity.this, playlist, recyclerView, new PopupMenus.ItemCallback() {
                    @Override
                    public void onItemDeleted() {
                        // Deletion removes the artist from both lists, so a later search or a
                        // cleared query won't bring it back; a failure here is ignored and the
                        // grid is still redrawn.
                        try {
                            allArtists.remove(playlist);
                            shownArtists.remove(playlist);
                        } catch (Exception e) {
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onArtworkReset() {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFavoriteChanged() {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });

        recyclerView.setAdapter(adapter);

        // Scrolling down (dy > 0) hides the shuffle button; any other scroll, including a dy of 0,
        // shows it.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    animateShuffleButton(false);
                } else {
                    animateShuffleButton(true);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns at once, skipping the click, when ImageUtils.canRunEverySecond() is
                // false.
                if (!ImageUtils.canRunEverySecond()) return;
                // Any exception here is swallowed and the tap then does nothing.
                try {
                    AppSettings settings = AppSettings.getInstance(musicApp.database.getSettingDao());
                    MediaPlaybackService service = PlayerManager.ServiceHolder.getService();

                    if (allArtists.size() > 0) {
                        // Picks a random artist and then a random song within it. With 3 artists
                        // and pick 1 holding 5 songs, temp gets those 5 ids, randSongPos falls in
                        // 0..4, and the queue starts there. An artist with no songs makes
                        // nextInt(0) throw, and the catch absorbs it.
                        int randArtistPos = new Random().nextInt(allArtists.size());

                        int songsCount = allArtists.get(randArtistPos).getSongs().size();
                        long temp[] = new long[songsCount];

                        for (int i = 0; i < songsCount; i++) {
                            temp[i] = allArtists.get(randArtistPos).getSongs().get(i).getId();
                        }
                        int randSongPos = new Random().nextInt(temp.length);

                        // After the queue opens, the settings record the artist name as the folder
                        // path and the starting song id.
                        service.openQueue(temp, randSongPos);
                        settings.setLastFolderId(2);
                        settings.setFolderPath(allArtists.get(randArtistPos).getName());
                        settings.setLastAudioId(temp[randSongPos]);
                    }
                } catch (Exception e) {
                }
            }
        });

        // If the screen starts without extras, getExtras() returns null; the exception is caught
        // and the default all-artists mode stays.
        try {
            isFavoritePlaylist = getIntent().getExtras().getBoolean("favoritePlaylist", false);
            if (isFavoritePlaylist) {
                titleView.setText(getString(R.string.playlist_name_artist_favorite));
            }
        } catch (Exception e) {
        }

        // Loading starts after isFavoritePlaylist is set, because the task reads it in
        // doInBackground.
        new LoadArtistsTask(ArtistActivity.this).execute();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onMessageEvent(ArtworkInfo info) {
        // The parent handles the event first; the switch then acts on three keys and ignores the
        // rest.
        super.onMessageEvent(info);
        try {
            switch (info.getKey()) {
                case "action_list_file_open_popup":
                    // Fades the dimming layer in over 400 ms, making it visible at the start so
                    // the fade can be seen.
                    popupBackground.animate().setDuration(400).alpha(1.0f).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            popupBackground.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
                    break;
                case "action_list_file_close_popup":
                    // Fades out, then sets GONE when the fade ends so the invisible layer stops
                    // taking touches.
                    popupBackground.animate().setDuration(400).alpha(0.0f).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            popupBackground.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
                    break;
                case "action_gen_new_data":
                    // New library data starts a fresh load, and that load resets any search filter
                    // in shownArtists.
                    new LoadArtistsTask(ArtistActivity.this).execute();
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The most recent search, kept so the next keystroke can cancel it.
     */
    private SearchArtistsTask searchTask = null;

    /**
     * Builds the artist list off the main thread and hands it to the activity through a weak
     * reference in onPostExecute.
     */
    class LoadArtistsTask extends AsyncTask<Void, Void, ArrayList<Playlist>> {
        private WeakReference<ArtistActivity> activityRef;

        public LoadArtistsTask(ArtistActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected ArrayList<Playlist> doInBackground(Void... voids) {
            ArrayList<Playlist> playlistArrayList = new ArrayList<>();
            // Favorite mode uses the first saved playlist with getId() == -1. Without one the
            // result is empty and the empty view shows.
            if (isFavoritePlaylist) {
                com.ixvodex.media.setting.model.Playlist favoritePlaylist = null;

                for (com.ixvodex.media.setting.model.Playlist p : com.ixvodex.media.setting.model.Playlist.loadPlaylists(musicApp.database.getFavoriteDao(),
                        activity)) {
                    if (p.getId() == -1L) {
                        favoritePlaylist = p;
                        break;
                    }
                }
                if (favoritePlaylist != null) {
                    // Artist names saved in this playlist, used to filter the artist list
                    ArrayList<String> artistPaths = favoritePlaylist.getExtItemNames(ArtistActivity.this);
                    // Keeps only artists whose name is in artistPaths, in the map's iteration
                    // order; this branch does not sort.
                    for (Map.Entry<String, ArrayList<AudioData>> entry : DataHolderNew.getListMusicByArtist().entrySet()) {
                        if (artistPaths.contains(entry.getKey())) {
                            Playlist artistPlaylist = new Playlist(entry.getKey(), entry.getValue());
                            artistPlaylist.setLimit(2);
                            playlistArrayList.add(artistPlaylist);
                        }
                    }
                }

                return playlistArrayList;
            }
            // Default mode makes one Playlist per map entry, then sorts them by name ignoring
            // case, so "beta", "Alpha" becomes "Alpha", "beta".
            for (Map.Entry<String, ArrayList<AudioData>> entry : DataHolderNew.getListMusicByArtist().entrySet()) {
                Playlist artistPlaylist = new Playlist(entry.getKey(), entry.getValue());
                artistPlaylist.setLimit(2);
                playlistArrayList.add(artistPlaylist);
            }

            Collections.sort(playlistArrayList, new Comparator<Playlist>() {
                @Override
                public int compare(Playlist s1, Playlist s2) {
                    return s1.getName().compareToIgnoreCase(s2.getName());
                }
            });
            return playlistArrayList;
        }

        @Override
        protected void onPostExecute(ArrayList<Playlist> artistList) {
            super.onPostExecute(artistList);
            // Skips the update when the activity is no longer referenced.
            if (activityRef != null && activityRef.get() != null) {
                ArtistActivity activity = activityRef.get();
                // Replaces both lists, so any active search filter is dropped and the full list
                // shows.
                activity.allArtists.clear();
                activity.allArtists.addAll(artistList);
                activity.shownArtists.clear();
                activity.shownArtists.addAll(allArtists);
                activity.adapter.notifyDataSetChanged();
                if (activity.shownArtists.size() == 0) {
                    activity.emptyView.setVisibility(View.VISIBLE);
                } else {
                    activity.emptyView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the empty view while loading so it doesn't flash before results arrive.
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Filters allArtists by normalized name on a background thread. The text watcher has already
     * normalized the query with the same flags, so both sides compare in the same form.
     */
    class SearchArtistsTask extends AsyncTask<String, Void, ArrayList<Playlist>> {
        @Override
        protected ArrayList<Playlist> doInBackground(String... strings) {
            ArrayList<Playlist> artists = new ArrayList<>();
            for (Playlist playlist : allArtists) {
                if (StringUtils.normalize(playlist.getName(),
                        true, true).contains(strings[0])) {
                    artists.add(playlist);
                }
            }
            // Re-sorts the matches by name ignoring case, the same order as the default load.
            Collections.sort(artists, new Comparator<Playlist>() {
                @Override
                public int compare(Playlist s1, Playlist s2) {
                    return s1.getName().compareToIgnoreCase(s2.getName());
                }
            });
            return artists;
        }

        @Override
        protected void onPostExecute(ArrayList<Playlist> artists) {
            super.onPostExecute(artists);

            // Results replace shownArtists in place; allArtists stays unchanged, so clearing the
            // query restores everything.
            shownArtists.clear();
            shownArtists.addAll(artists);
            adapter.notifyDataSetChanged();
            if (shownArtists.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
        }
    }
}
