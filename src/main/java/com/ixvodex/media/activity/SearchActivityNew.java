/*
 * Provides a search screen over the music library: each edit to the search box runs a background
 * query across songs, stored playlists, album groups, artist groups and play history, and the
 * matches appear as sections in one list. At creation a background task builds album and artist
 * groups from DataHolderNew and loads history rows from the database, and SearchTask later filters
 * those lists along with the full song list and the stored playlists. While the box is empty the
 * same list shows recent queries instead, read from a JSON file in app storage that
 * saveRecentSearch updates when the user commits a query. Tapping a result opens another activity
 * or starts playback through the playback service, and popup menus edit the shared result lists in
 * place.
 */
package com.ixvodex.media.activity;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.theme.WallpaperActivity;
import app.adapter.SearchAdapter;
import app.adapter.SearchListener;
import app.adapter.RecentSearchAdapter;
import app.adapter.OnPathListener;
import app.playlist.Playlist;
import app.playlist.PathList;
import app.dialog.PopupMenus;
import app.model.ItemList;
import app.concurrent.ArtworkInfo;
import app.concurrent.TaskRunner;
import app.text.StringUtils;

import com.google.gson.Gson;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.model.AppSettings;
import com.ixvodex.media.setting.model.HistoryItem;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Owns two adapters for one RecyclerView and swaps between them: recent queries while the box is
 * empty, search sections once a search has returned.
 */
public class SearchActivityNew extends WallpaperActivity {
    /**
     * Held as a field so the anonymous listeners below can pass the activity as a Context.
     */
    private Context context = this;

    private ImageView backButton;
    private AppCompatEditText searchEditText;
    private ImageView searchButton;
    private RecyclerView resultsView;
    private RecentSearchAdapter recentQueryAdapter;
    /**
     * Each adapter is set on the list only after checking the adapter type already there, so
     * repeated calls refresh rather than reset the view.
     */
    private SearchAdapter resultAdapter;
    private View popupBackground;
    /**
     * Section headers created once in onCreate, each holding a reference to one result list, so
     * refilling that list changes what the section shows.
     */
    private ItemList songsSection;
    private ItemList playlistsSection;
    private ItemList albumsSection;
    private ItemList artistsSection;
    private ItemList historySection;
    private App app;
    /**
     * Full album and artist groups built in the background at creation; SearchTask filters these
     * lists. Album groups carry limit 3 and artist groups limit 2, and later code uses that value
     * to tell them apart.
     */
    private ArrayList<Playlist> albumItems = new ArrayList<>();
    private ArrayList<Playlist> artistItems = new ArrayList<>();
    /**
     * Every history row loaded at creation; the search filters this list, and the history menu
     * callbacks remove entries from it as well as from the matches.
     */
    private ArrayList<HistoryItem> historyItems = new ArrayList<>();
    /**
     * Tab index taken from the "position" extra; it decides which section leads the results in
     * onPostExecute, and the default 0 puts songs first.
     */
    private int initialTab = 0;

    /**
     * Re-binds the visible result rows when the base class reports a saved image.
     */
    @Override
    public void onImageSaved() {
        super.onImageSaved();

        if (resultAdapter != null) {
            resultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A back press first closes an open popup menu if PopupMenus reports one; only when none was
     * open does it hide the keyboard and finish through the base class.
     */
    @Override
    public void onBackPressed() {
        if (PopupMenus.dismissCurrent()) {
            return;
        }
        if (resultsView != null) {
            // Any view in the window can supply the token that hideSoftInputFromWindow needs; the
            // result list is used here.
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(resultsView.getWindowToken(), 0);
        }

        super.onBackPressed();
    }

    /**
     * Backing list for recentQueryAdapter, which holds this same object, so loadRecentSearches
     * changes its contents rather than replacing it.
     */
    private ArrayList<String> recentQueries = new ArrayList<>();

    /**
     * Wires every view and listener, starts the background load of album, artist and history data,
     * and shows recent queries. searchEditText is assigned after the listeners that read it are
     * built, which works because those listeners run only on later user events.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_new);

        app = (App) getApplication();

        // Runs off the UI thread and fills albumItems, artistItems and historyItems, which
        // SearchTask reads; a search typed before this finishes covers only what has been added so
        // far.
        TaskRunner.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                // Each album name becomes one group with limit 3. Each loop has its own try, so a
                // failure while building albums stops album loading but still lets artist loading
                // run.
                try {
                    for (String albumName :
                            DataHolderNew.getListMusicByAlbum().keySet()) {
                        Playlist playlist = new Playlist();
                        playlist.setName(albumName);
                        playlist.setSongs((ArrayList<AudioData>) DataHolderNew.getListMusicByAlbum().get(albumName));
                        playlist.setLimit(3);

                        albumItems.add(playlist);
                    }
                } catch (Exception e) {
                }

                try {
                    for (String artistName :
                            DataHolderNew.getListMusicByArtist().keySet()) {
                        Playlist playlist = new Playlist();
                        playlist.setName(artistName);
                        playlist.setSongs((ArrayList<AudioData>) DataHolderNew.getListMusicByArtist().get(artistName));
                        // Limit 2 marks an artist group: onAlbumMore checks for 2 to choose which
                        // lists to remove from, and onAlbumClick passes the limit on as the "type"
                        // extra.
                        playlist.setLimit(2);

                        artistItems.add(playlist);
                    }
                } catch (Exception e) {
                }

                // Loads every stored history row through the history DAO so that searches can
                // match against it.
                historyItems.addAll(Arrays.asList(app.database.getHistoryDao().getAll()));
            }
        });


        // Without extras, initialTab keeps its default of 0.
        if (getIntent().getExtras() != null)
            initialTab = getIntent().getExtras().getInt("position", 0);

        popupBackground = findViewById(R.id.activity_search_bgPopupWindow);
        resultsView = (RecyclerView) findViewById(R.id.activity_search_rcView);
        resultsView.setLayoutManager(new LinearLayoutManager(context));
        // Any change of scroll state, including the start of a drag, hides the keyboard so that it
        // does not cover the results.
        resultsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int i, int i2) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(resultsView.getWindowToken(), 0);
            }
        });
        backButton = (ImageView) findViewById(R.id.activity_search_actionbar_ivBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Tapping a recent query puts it in the box with the cursor at its end. Setting the text
        // fires the TextWatcher, which starts a search only while the box has focus.
        recentQueryAdapter = new RecentSearchAdapter(context, recentQueries, new OnPathListener() {
            @Override
            public void onPathSelected(String path) {
                if (resultsView != null) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(resultsView.getWindowToken(), 0);
                }
                try {
                    searchEditText.setText(path);
                    searchEditText.setSelection(path.length());
                } catch (Exception e) {
                }
            }
        });


        // One adapter and one listener serve all five sections; the click callbacks commit the
        // current non-empty text as a recent query before acting.
        resultAdapter = new SearchAdapter(this);
        resultAdapter.setListener(new SearchListener() {
            // Plays the tapped song inside a queue made of every current song match, in the order
            // shown. For example, with matches A, B and C and a tap on B, the queue holds the
            // three ids and starts at index 1.
            @Override
            public void onSongClick(AudioData data) {
                if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
                    saveRecentSearch(searchEditText.getText().toString());
                }

                int count = songs.size();
                final long[] ids = new long[count];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = songs.get(i).getId();
                }

                try {
                    // Errors from the service or the settings are swallowed; if openQueue throws,
                    // the last-played settings below are not written.
                    PlayerManager.ServiceHolder.getService().openQueue(ids, songs.indexOf(data));
                    AppSettings settings = AppSettings.getInstance(app.database.getSettingDao());
                    settings.setLastAudioId(data.getId());
                    settings.setLastFolderId(4L);
                } catch (Exception e) {
                }
            }

            // Shows the song menu anchored to the list. A deletion removes the song only from the
            // current matches, and an artwork change only re-binds the rows.
            @Override
            public void onSongMore(AudioData data) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(resultsView.getWindowToken(), 0);
                PopupMenus.showLocalMenu(SearchActivityNew.this, data, resultsView, new PopupMenus.LocalCallback() {
                    @Override
                    public void onDeleteClicked() {
                    }

                    @Override
                    public void onArtworkChanged() {
                        if (resultAdapter != null) {
                            resultAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onDeleted() {
                        try {
                            songs.remove(data);
                            resultAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                        }
                    }
                }, false);
            }

            // Handles both album and artist groups, since both are Playlist objects in the same
            // adapter.
            @Override
            public void onAlbumMore(Playlist data) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(resultsView.getWindowToken(), 0);
                PopupMenus.showGroupMenu(SearchActivityNew.this, data, resultsView, new PopupMenus.ItemCallback() {
                    @Override
                    public void onItemDeleted() {
                        try {
                            // Limit 2 means an artist group, so it leaves the full artist list and
                            // the artist matches; any other limit is treated as an album group.
                            // Removing it from the full list as well keeps later searches from
                            // showing it again.
                            if (data.getLimit() == 2) {
                                artistItems.remove(data);
                                artists.remove(data);
                            } else {
                                albumItems.remove(data);
                                albums.remove(data);
                            }

                            resultAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onArtworkReset() {
                        if (resultAdapter != null) {
                            resultAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFavoriteChanged() {

                    }
                });
            }

            // Opens ListMusicActivity for the group, with "type" set to the group's limit (3 for
            // albums, 2 for artists) and "name" set to the album or artist name.
            @Override
            public void onAlbumClick(Playlist data) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(resultsView.getWindowToken(), 0);
                if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
                    saveRecentSearch(searchEditText.getText().toString());
                }

                Intent i = new Intent(SearchActivityNew.this, ListMusicActivity.class);
                i.putExtra("type", data.getLimit());
                i.putExtra("name", data.getName());
                startActivity(i);
            }

            // Receives the stored-playlist model, not the group class used for albums and artists.
            @Override
            public void onPlaylistClick(com.ixvodex.media.setting.model.Playlist data) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(resultsView.getWindowToken(), 0);
                if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
                    saveRecentSearch(searchEditText.getText().toString());
                }

                if (data != null) {
                    // Playlists with id of -1, -2 or -3 open their own activities with the
                    // "favoritePlaylist" flag. Every other playlist opens ListMusicActivity with
                    // type 0 and its id as a string name.
                    if (data.getId() == -1) {
                        Intent i = new Intent(SearchActivityNew.this, ArtistActivity.class);
                        i.putExtra("favoritePlaylist", true);
                        startActivity(i);
                    } else if (data.getId() == -2) {
                        Intent i = new Intent(SearchActivityNew.this, AlbumActivity.class);
                        i.putExtra("favoritePlaylist", true);
                        startActivity(i);
                    } else if (data.getId() == -3) {
                        Intent i = new Intent(SearchActivityNew.this, FolderActivity.class);
                        i.putExtra("favoritePlaylist", true);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(SearchActivityNew.this, ListMusicActivity.class);
                        i.putExtra("type", 0);
                        // The id becomes text, so id 12 is sent as the name "12".
                        i.putExtra("name", "" + data.getId());
                        startActivity(i);
                    }
                }

            }

            // Receives a history entry and shows the history menu for it; the callbacks keep the
            // full history list and the matches in step.
            @Override
            public void onArtistMore(HistoryItem data) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(resultsView.getWindowToken(), 0);
                PopupMenus.showHistoryMenu(SearchActivityNew.this, data, resultsView, new PopupMenus.HistoryCallback() {
                    @Override
                    public void onAllDeleted() {
                        try {
                            // Clearing empties both lists, so the history section has no rows
                            // until the next search rebuilds the sections.
                            historyItems.clear();
                            histories.clear();

                            resultAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onDeleted() {
                        try {
                            // A single removal takes the entry out of the full list too, so later
                            // searches no longer match it.
                            historyItems.remove(data);
                            histories.remove(data);

                            resultAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                        }
                    }
                });
            }

            // Shows the playlist menu. A deletion removes the playlist only from the current
            // matches, and the next search reloads playlists from storage.
            @Override
            public void onPlaylistMore(com.ixvodex.media.setting.model.Playlist data) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(resultsView.getWindowToken(), 0);
                PopupMenus.showPlaylistMenu(true, SearchActivityNew.this, data, resultsView, new PopupMenus.PlaylistCallback() {
                    @Override
                    public void onDeleted() {
                        try {
                            playlists.remove(data);
                            resultAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onPlaylistRenamed() {

                    }

                    @Override
                    public void onSongAdded(long playlistId) {
                        // Ids -1, -2 and -3 open AddItem234Activity and every other id opens
                        // AddSongActivity; both receive the id as "playlistId".
                        if (playlistId != -1L &&
                                playlistId != -2L &&
                                playlistId != -3L) {

                            Intent i = new Intent(SearchActivityNew.this, AddSongActivity.class);
                            i.putExtra("playlistId", playlistId);
                            startActivity(i);
                        } else {
                            Intent i = new Intent(SearchActivityNew.this, AddItem234Activity.class);
                            i.putExtra("playlistId", playlistId);
                            startActivity(i);
                        }
                    }
                });
            }

            // Plays the tapped history entry inside a queue of every current history match. Music
            // ids are stored as strings and parsed to longs here, so a non-numeric id throws and
            // the whole tap is dropped by the catch.
            @Override
            public void onArtistClick(HistoryItem data) {
                if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
                    saveRecentSearch(searchEditText.getText().toString());
                }
                try {
                    MediaPlaybackService mService = PlayerManager.ServiceHolder.getService();

                    ArrayList<String> ids = new ArrayList<>();
                    for (int i = 0; i < histories.size(); i++) {
                        ids.add(histories.get(i).getMusicId());
                    }

                    int count = ids.size();
                    // Position stays 0 when no id equals the tapped one, and when several match,
                    // the last one wins. For example, ids "5", "9", "5" with a tap on "5" start at
                    // index 2.
                    int position = 0;
                    final long[] idsPlay = new long[count];
                    for (int i = 0; i < idsPlay.length; i++) {
                        idsPlay[i] = Long.parseLong(ids.get(i));
                        if (ids.get(i).equals(data.getMusicId())) {
                            position = i;
                        }
                    }

                    mService.openQueue(idsPlay, position);
                    AppSettings settings = AppSettings.getInstance(app.database.getSettingDao());
                    // The id is read back from the built array at the chosen position, so it is
                    // the one the queue starts on.
                    settings.setLastAudioId(idsPlay[position]);
                    settings.setLastFolderId(4L);
                } catch (Exception e) {
                }
            }
        });

        // Each section keeps a reference to its result list, not a copy, so SearchTask refilling
        // songs, playlists and the others updates the sections without rebuilding them.
        songsSection = new ItemList(getString(R.string.search_new_songs), 0);
        songsSection.audioList = songs;

        playlistsSection = new ItemList(getString(R.string.search_new_playlists), 1);
        playlistsSection.playlistList = playlists;

        albumsSection = new ItemList(getString(R.string.search_new_albums), 2);
        // Album and artist groups both use the folderList field, while history uses albumList.
        albumsSection.folderList = albums;

        artistsSection = new ItemList(getString(R.string.search_new_artists), 3);
        artistsSection.folderList = artists;

        historySection = new ItemList(getString(R.string.search_new_histories), 4);
        historySection.albumList = histories;

        // Serves as a clear button: it empties the box, focuses it and forces the keyboard open.
        // Because the box is focused, clearing fires the watcher, which shows recent queries.
        searchButton = (ImageView) findViewById(R.id.activity_search_actionbar_ivSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
                searchEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });

        searchEditText = (AppCompatEditText) findViewById(R.id.activity_search_actionbar_etSearch);

        // The icon shows close while the box has focus and search otherwise. Losing focus also
        // clears the text, but the box is no longer focused by then, so the watcher ignores that
        // change and the list stays as it was.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchButton.setImageResource(R.drawable.ic_close_white_48dp);
                } else {
                    searchButton.setImageResource(R.drawable.ic_search_white_24dp);
                    searchEditText.setText("");
                }
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only edits made while the box is focused start work, which skips the clear done
                // on focus loss. The running search is cancelled first, and a cancelled AsyncTask
                // skips onPostExecute, so an older query cannot overwrite newer results.
                if (searchEditText.isFocused()) {
                    if (searchTask != null && !searchTask.isCancelled()) {
                        searchTask.cancel(true);
                    }
                    if (searchEditText.getText().toString().isEmpty()) {
                        loadRecentSearches();
                    } else {
                        // The normalized text is what SearchTask tests with contains, so every
                        // match is a substring match against the stored search fields.
                        String query = StringUtils.normalize(searchEditText.getText().toString(), true, true);

                        searchTask = new SearchTask();
                        searchTask.execute(query);
                    }
                }
            }
        });
        // The keyboard search key hides the keyboard and saves the current text as a recent query
        // without starting a new search, since typing already did that. Any other action returns
        // false so the default handling runs.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(resultsView.getWindowToken(), 0);

                    if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
                        saveRecentSearch(searchEditText.getText().toString());
                    }

                    handled = true;
                }
                return handled;
            }
        });

        // The box starts empty, so the list starts with recent queries.
        loadRecentSearches();

        // The keyboard opens on its own only in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            searchEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Receives ArtworkInfo events on the main thread after the base class handles them, and fades
     * the dim backdrop behind popups in or out by key. Unknown keys are ignored, and any
     * exception, including the one a null key raises in a string switch, is swallowed.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ArtworkInfo event) {
        super.onMessageEvent(event);

        try {
            String action = event.getKey();
            switch (action) {
                case "action_gen_new_data": {
                    // do nothing
                    break;
                }
                case "action_list_file_open_popup": {
                    // The backdrop is made visible as the 400 ms fade-in starts so that the fade
                    // can be seen.
                    popupBackground.animate().setDuration(400).alpha(1f).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            popupBackground.setVisibility(View.VISIBLE); // View becomes visible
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
                }
                case "action_list_file_close_popup": {
                    // It is set to GONE only when the fade-out ends, so after turning transparent
                    // it takes no layout space and gets no touches.
                    popupBackground.animate().setDuration(400).alpha(0f).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            popupBackground.setVisibility(View.GONE);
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
            }
        } catch (Exception e) {
        }
    }

    /**
     * Puts the query at the top of a JSON list of recent queries in app-private storage, on the
     * TaskRunner thread. A missing file is first written with an empty PathList so the read below
     * has JSON to parse, and any error drops the save silently.
     */
    private void saveRecentSearch(final String query) {
        TaskRunner.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(getFilesDir().getPath() + "/searchRecent.txt");
                    if (!file.exists()) {
                        PathList pathList = new PathList();
                        StringUtils.writeText(file, new Gson().toJson(pathList));
                    }

                    // The whole list is read, edited in memory and written back in one pass.
                    PathList pathList = new Gson().fromJson(StringUtils.readText(file), PathList.class);
                    // Drop earlier copies of the query so it is stored once, at the top
                    int i = 0;
                    // The index moves on only when nothing was removed, so copies that sit next to
                    // each other are all caught. For example, [a, b, a] with query a becomes [b],
                    // and the insert below then gives [a, b].
                    while (i < pathList.getList().size()) {
                        if (query.equals(pathList.getList().get(i))) {
                            pathList.getList().remove(i);
                            continue;
                        }
                        i++;
                    }
                    // An empty query still removes nothing, since no stored entry equals it, and
                    // it is not added; the callers pass only non-empty text.
                    if (!TextUtils.isEmpty(query)) {
                        pathList.getList().add(0, query);
                    }
                    StringUtils.writeText(file, new Gson().toJson(pathList));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Reads recent queries on the TaskRunner thread and publishes them on the UI thread; a missing
     * or unreadable file yields an empty list.
     */
    private void loadRecentSearches() {
        TaskRunner.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> recent = new ArrayList<>();
                try {
                    File file = new File(getFilesDir().getPath() + "/searchRecent.txt");
                    if (file.exists()) {
                        recent.addAll(new Gson().fromJson(StringUtils.readText(file), PathList.class).getList());
                    }
                } catch (Exception e) {
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Copied into recentQueries because recentQueryAdapter holds that list,
                        // and the UI thread is the only place it changes.
                        recentQueries.clear();
                        recentQueries.addAll(recent);
                        // The adapter is set only when recent queries are not already showing, so
                        // repeated calls just refresh the rows.
                        if (!(resultsView.getAdapter() instanceof RecentSearchAdapter)) {
                            resultsView.setAdapter(recentQueryAdapter);
                        }

                        recentQueryAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * The latest SearchTask started by the watcher, kept so that the next keystroke can cancel it.
     */
    private SearchTask searchTask = null;

    /**
     * Re-binds the result rows each time the activity comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (resultAdapter != null) {
            resultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Current matches shown by the sections; onPostExecute refills them on the UI thread and the
     * popup callbacks trim them.
     */
    private ArrayList<AudioData> songs = new ArrayList<>();
    private ArrayList<com.ixvodex.media.setting.model.Playlist> playlists = new ArrayList<>();
    private ArrayList<Playlist> albums = new ArrayList<>();
    private ArrayList<Playlist> artists = new ArrayList<>();
    private ArrayList<HistoryItem> histories = new ArrayList<>();

    /**
     * Matches one normalized query against five sources in the background and returns a map keyed
     * by section name, holding a key only for sources with at least one match. Each source has its
     * own try, so a failure in one still leaves the others in the result.
     */
    class SearchTask extends AsyncTask<String, Void, HashMap<String, ArrayList>> {
        @Override
        protected HashMap<String, ArrayList> doInBackground(String... params) {
            HashMap<String, ArrayList> hashMap = new HashMap<>();

            try {
                ArrayList<AudioData> res = new ArrayList<>();
                for (AudioData data : DataHolderNew.getListMusicAllSorted()) {
                    // A song matches when its extended search name contains the query anywhere, so
                    // "lov" matches a name holding "love".
                    if (data.getSearchNameExt().contains(params[0])) {
                        res.add(data);
                    }
                }
                if (res.size() > 0) {
                    hashMap.put("songs", res);
                }
            } catch (Exception e) {
            }
            try {
                ArrayList<com.ixvodex.media.setting.model.Playlist> res = new ArrayList<>();
                // Playlists are loaded fresh from storage on every search, while albums and
                // artists use the lists built at creation.
                for (com.ixvodex.media.setting.model.Playlist data : com.ixvodex.media.setting.model.Playlist.loadPlaylists(null, SearchActivityNew.this)) {
                    if (data.getNormalizedName().contains(params[0])) {
                        res.add(data);
                    }
                }
                if (res.size() > 0) {
                    hashMap.put("playlists", res);
                }
            } catch (Exception e) {
            }
            try {
                ArrayList<Playlist> res = new ArrayList<>();
                for (Playlist data : albumItems) {
                    if (data.getDisplayName().contains(params[0])) {
                        res.add(data);
                    }
                }
                if (res.size() > 0) {
                    hashMap.put("albums", res);
                }
            } catch (Exception e) {
            }
            try {
                ArrayList<Playlist> res = new ArrayList<>();
                for (Playlist data : artistItems) {
                    if (data.getDisplayName().contains(params[0])) {
                        res.add(data);
                    }
                }
                if (res.size() > 0) {
                    hashMap.put("artists", res);
                }
            } catch (Exception e) {
            }
            try {
                ArrayList<HistoryItem> res = new ArrayList<>();
                // History entries match on their own search name, using the same substring test.
                for (HistoryItem data : historyItems) {
                    if (data.getSearchName().contains(params[0])) {
                        res.add(data);
                    }
                }
                if (res.size() > 0) {
                    hashMap.put("histories", res);
                }
            } catch (Exception e) {
            }

            // An empty map means nothing matched, which leaves every section empty.
            return hashMap;
        }

        @Override
        protected void onPostExecute(HashMap<String, ArrayList> results) {
            super.onPostExecute(results);

            songs.clear();
            if (results.get("songs") != null && results.get("songs").size() > 0) {
                songs.addAll(results.get("songs"));
            }

            playlists.clear();
            if (results.get("playlists") != null && results.get("playlists").size() > 0) {
                playlists.addAll(results.get("playlists"));
            }

            albums.clear();
            if (results.get("albums") != null && results.get("albums").size() > 0) {
                albums.addAll(results.get("albums"));
            }

            artists.clear();
            if (results.get("artists") != null && results.get("artists").size() > 0) {
                artists.addAll(results.get("artists"));
            }

            histories.clear();
            if (results.get("histories") != null && results.get("histories").size() > 0) {
                histories.addAll(results.get("histories"));
            }

            // Sections are rebuilt from scratch and only non-empty ones are added, so a search
            // with no matches shows an empty list rather than the recent queries.
            resultAdapter.sections.clear();

            // The section of the tab the search was opened from comes first
            switch (initialTab) {
                // After the leading section, the rest follow the default order with that one
                // skipped; for example, initialTab 3 gives artists, songs, playlists, albums,
                // histories.
                case 1: {

                    if (playlists.size() > 0) {
                        resultAdapter.sections.add(playlistsSection);
                    }
                    if (songs.size() > 0) {
                        resultAdapter.sections.add(songsSection);
                    }
                    if (albums.size() > 0) {
                        resultAdapter.sections.add(albumsSection);
                    }
                    if (artists.size() > 0) {
                        resultAdapter.sections.add(artistsSection);
                    }
                    if (histories.size() > 0) {
                        resultAdapter.sections.add(historySection);
                    }

                    break;
                }
                case 4: {

                    if (histories.size() > 0) {
                        resultAdapter.sections.add(historySection);
                    }
                    if (songs.size() > 0) {
                        resultAdapter.sections.add(songsSection);
                    }
                    if (playlists.size() > 0) {
                        resultAdapter.sections.add(playlistsSection);
                    }
                    if (albums.size() > 0) {
                        resultAdapter.sections.add(albumsSection);
                    }
                    if (artists.size() > 0) {
                        resultAdapter.sections.add(artistsSection);
                    }

                    break;
                }
                case 3: {

                    if (artists.size() > 0) {
                        resultAdapter.sections.add(artistsSection);
                    }
                    if (songs.size() > 0) {
                        resultAdapter.sections.add(songsSection);
                    }
                    if (playlists.size() > 0) {
                        resultAdapter.sections.add(playlistsSection);
                    }
                    if (albums.size() > 0) {
                        resultAdapter.sections.add(albumsSection);
                    }
                    if (histories.size() > 0) {
                        resultAdapter.sections.add(historySection);
                    }

                    break;
                }
                case 2: {

                    if (albums.size() > 0) {
                        resultAdapter.sections.add(albumsSection);
                    }
                    if (songs.size() > 0) {
                        resultAdapter.sections.add(songsSection);
                    }
                    if (playlists.size() > 0) {
                        resultAdapter.sections.add(playlistsSection);
                    }
                    if (artists.size() > 0) {
                        resultAdapter.sections.add(artistsSection);
                    }
                    if (histories.size() > 0) {
                        resultAdapter.sections.add(historySection);
                    }
                    break;
                }
                case 0:
                // Tab 0 and any value outside 1 to 4 use the default order starting with songs.
                default: {

                    if (songs.size() > 0) {
                        resultAdapter.sections.add(songsSection);
                    }
                    if (playlists.size() > 0) {
                        resultAdapter.sections.add(playlistsSection);
                    }
                    if (albums.size() > 0) {
                        resultAdapter.sections.add(albumsSection);
                    }
                    if (artists.size() > 0) {
                        resultAdapter.sections.add(artistsSection);
                    }
                    if (histories.size() > 0) {
                        resultAdapter.sections.add(historySection);
                    }
                }
            }

            // The results adapter is swapped in only when recent queries were showing; otherwise
            // the same adapter just refreshes.
            if (!(resultsView.getAdapter() instanceof SearchAdapter)) {
                resultsView.setAdapter(resultAdapter);
            }
            resultAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
