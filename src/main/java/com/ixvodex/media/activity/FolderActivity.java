/*
 * Lists music folders, each wrapped as a Playlist built from DataHolderNew's folder map and sorted
 * by name. When the favouritePlaylist mode is on, only the folders found in the playlist with id
 * -3 are kept, and in every mode the folders from that playlist are moved to the front.
 * LoadFoldersTask builds the full list in the background and fills folders on the UI thread, then
 * copies it into filteredFolders, which the adapter displays. Typing in the search box starts
 * SearchFoldersTask, which narrows filteredFolders by normalized folder name. A swipe to refresh
 * reloads DataHolderNew before running the load again, and so does an ArtworkInfo event with key
 * "action_gen_new_data". The shuffle button queues a random song from a random folder and slides
 * away while the list scrolls down.
 */
package com.ixvodex.media.activity;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.text.StringUtils;
import app.theme.WallpaperActivity;
import app.adapter.FolderActionListener;
import app.adapter.FolderAdapter;
import app.dialog.PopupMenus;
import app.playlist.Playlist;
import app.concurrent.ImageUtils;
import app.concurrent.ArtworkInfo;
import app.concurrent.SpacingDecoration;

import com.alnolor.base.view.TextViewExt;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.DataHolderNewListener;
import com.ixvodex.media.setting.model.AppSettings;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * Keeps two lists. folders holds the full load result, and filteredFolders is the one handed to
 * the adapter. Every UI update clears and refills filteredFolders in place rather than reassigning
 * it.
 */
public class FolderActivity extends WallpaperActivity {

    private SwipeRefreshLayout swipeRefresh;
    private ImageView searchButton,shuffleButton;
    private TextViewExt titleView, noDataView;
    private AppCompatEditText searchInput;
    private RecyclerView recyclerView;
    private FolderAdapter adapter;
    /**
     * The full, unfiltered result of the last load. Shuffle and search read from this list, never
     * from filteredFolders.
     */
    private ArrayList<Playlist> folders = new ArrayList<>();
    /**
     * Passed to FolderAdapter when it is created and never reassigned. Each change is a clear and
     * refill followed by notifyDataSetChanged.
     */
    private ArrayList<Playlist> filteredFolders = new ArrayList<>();
    /**
     * Read once from the launching intent's "favoritePlaylist" extra. When true, the load keeps
     * only folders whose names appear in the id -3 playlist.
     */
    private boolean favoritePlaylist = false;
    private View popupBackground;
    private App app;

    @Override
    public void onImageSaved() {
        super.onImageSaved();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // An open popup menu takes the first back press. Only when no popup was dismissed does the
        // activity hide the keyboard and go back through the superclass.
        if (PopupMenus.dismissCurrent()){
            return;
        }
        // Hiding the keyboard is best effort. Any exception here is swallowed so back navigation
        // still goes ahead.
        try {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
        } catch (Exception ex) {}
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        setContentView(R.layout.activity_folder);

        popupBackground = findViewById(R.id.activity_folder_bgPopupWindow);

        // getExtras() returns null when the intent has no extras. The catch then leaves
        // favoritePlaylist false.
        try {
            favoritePlaylist = getIntent().getExtras().getBoolean("favoritePlaylist", false);
        } catch (Exception e){}

        searchInput = (AppCompatEditText)findViewById(R.id.activity_folder_actionbar_etSearch);
        titleView = (TextViewExt) findViewById(R.id.activity_folder_actionbar_tvTitle);
        searchButton = (ImageView) findViewById(R.id.activity_folder_actionbar_ivSearch);
        // The search icon switches between two modes. With the input focused, it closes search and
        // hides the keyboard; otherwise it shows the input, focuses it and forces the keyboard
        // open.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchInput.hasFocus()){
                    searchInput.setVisibility(View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                    searchInput.clearFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                } else {
                    searchInput.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.GONE);
                    searchInput.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        });
        // Focus decides the search mode whatever caused the change. Gaining focus swaps in the
        // close icon and the input field, and losing it brings back the search icon and the title.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    searchButton.setImageResource(R.drawable.ic_close_white_48dp);
                    searchInput.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.GONE);
                } else {
                    searchButton.setImageResource(R.drawable.ic_search_white_48dp);
                    searchInput.setVisibility(View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                }
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Only edits made while the input has focus trigger filtering. Text changes made
                // while the field is unfocused leave the list alone.
                if (searchInput.isFocused()){
                    // The query is normalized with the same StringUtils.normalize flags that
                    // SearchFoldersTask applies to folder names, so the contains check compares
                    // like with like.
                    String keyword = StringUtils.normalize(searchInput.getText().toString(), true, true);
                    // A running search is cancelled before a new one starts, so an older result
                    // cannot overwrite a newer one. AsyncTask does not call onPostExecute for a
                    // cancelled task.
                    if (searchTask != null && !searchTask.isCancelled()){
                        searchTask.cancel(true);
                    }
                    // An empty query restores the full list directly on the UI thread instead of
                    // starting a task. For example, clearing "rock" back to "" shows all folders
                    // again, and the empty view appears only if nothing was loaded.
                    if (keyword.isEmpty()){
                        filteredFolders.clear();
                        filteredFolders.addAll(folders);
                        adapter.notifyDataSetChanged();
                        noDataView.setVisibility(folders.isEmpty() ? View.VISIBLE : View.GONE);
                    } else {
                        searchTask = new SearchFoldersTask();
                        searchTask.execute(keyword);
                    }
                }
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed. Clearing focus ends search mode
                // through the focus listener, while the filter already applied to filteredFolders
                // stays in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    searchInput.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        findViewById(R.id.activity_folder_actionbar_ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        shuffleButton = (ImageView)findViewById(R.id.activity_folder_ivShuffle);
        noDataView = (TextViewExt)findViewById(R.id.activity_folder_tvNoData);
        recyclerView = (RecyclerView)findViewById(R.id.activity_folder_rcView);
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.activity_folder_swipeRefresh);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new SpacingDecoration(activity));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A reload runs only when the read permission is granted.
                if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // DataHolderNew.load rebuilds the music data first. Its onLoaded callback
                    // posts back to the UI thread before starting LoadFoldersTask, because
                    // AsyncTask must be executed from the main thread.
                    DataHolderNew.load(activity, app.database, new DataHolderNewListener() {
                        @Override
                        public void onLoaded() {
                            FolderActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new LoadFoldersTask(FolderActivity.this).execute();
                                }
                            });
                        }
                    });
                } else {
                    // Without the permission the spinner is stopped at once, since no task will
                    // run to clear it.
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

        // The adapter is built over filteredFolders, so the screen always shows the filtered view.
        // The listener handles each row's overflow menu and taps.
        adapter = new FolderAdapter(activity, filteredFolders, 1, new FolderActionListener() {
            @Override
            public void onMoreClicked(final Playlist folder) {
                if (recyclerView != null){
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                }

                // The popup callbacks keep the local lists in step. A deletion removes the folder
                // itself, while artwork or favourite changes only rebind the rows.
                PopupMenus.showGroupMenu(FolderActivity.this,
                        folder,
                        recyclerView,
                        new PopupMenus.ItemCallback() {
                            @Override
                            public void onItemDeleted() {
                                try {
                                    // The folder is removed from both lists so that a later
                                    // search, or clearing the query, does not bring it back.
                                    folders.remove(folder);
                                    filteredFolders.remove(folder);
                                } catch (Exception ex) {}

                                if (adapter != null){
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onArtworkReset() {
                                if (adapter != null){
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onFavoriteChanged() {
                                if (adapter != null){
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
            }

            @Override
            public void onItemClicked(Playlist folder) {
                if (recyclerView != null){
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                }

                // Passes the folder's name, which is the key from the folder map, to
                // ListMusicActivity together with type 1.
                Intent intent = new Intent(activity, ListMusicActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("name", folder.getName());
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Any downward scroll (dy > 0) hides the shuffle button, and any upward or
                // zero-delta scroll shows it. animateShuffleButton ignores calls while a slide is
                // still running.
                if (dy > 0){
                    animateShuffleButton(false);
                } else {
                    animateShuffleButton(true);
                }
            }
        });
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shuffle action runs only when ImageUtils.canRunEverySecond() returns true.
                if (ImageUtils.canRunEverySecond()){
                    try {
                        AppSettings appSettings = AppSettings.getInstance(app.database.getSettingDao());
                        MediaPlaybackService service = PlayerManager.ServiceHolder.getService();

                        // Guards nextInt, which throws when the bound is zero. With 5 folders, for
                        // example, randomFolder falls in 0..4.
                        if (folders.size() > 0){
                            int randomFolder = new Random().nextInt(folders.size());
                            // For a folder with no songs, numFiles is 0 and nextInt(0) below
                            // throws. The catch then ends the action with nothing queued.
                            int numFiles = folders.get(randomFolder).getSongs().size();
                            // Song ids are copied in folder order, so randomAudio picks a position
                            // in that same array as the start index for openQueue. For example, 12
                            // songs give randomAudio in 0..11.
                            long[] songs = new long[numFiles];
                            for (int i = 0; i < numFiles; i++) {
                                songs[i] = folders.get(randomFolder).getSongs().get(i).getId();
                            }

                            int randomAudio = new Random().nextInt(numFiles);
                            service.openQueue(songs, randomAudio);
                            // The settings record the chosen folder's name and the starting audio
                            // id, but only after openQueue has returned without throwing.
                            appSettings.setLastFolderId(1L);
                            appSettings.setFolderPath(folders.get(randomFolder).getName());
                            appSettings.setLastAudioId(songs[randomAudio]);
                        }
                    } catch (Exception ex){}
                }
            }
        });

        new LoadFoldersTask(this).execute();
    }

    /**
     * EventBus delivers this on the main thread, so views can be animated and LoadFoldersTask
     * started directly. Keys other than the three below are ignored.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ArtworkInfo event) {
        super.onMessageEvent(event);

        try {
            switch (event.getKey()) {
                case "action_gen_new_data": {
                    new LoadFoldersTask(this).execute();
                    break;
                }
                case "action_list_file_open_popup":{
                    // The dim background behind popups becomes visible as soon as the 400 ms fade
                    // to alpha 1 starts.
                    popupBackground.animate()
                            .setDuration(400)
                            .alpha(1f)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                    popupBackground.setVisibility(View.VISIBLE);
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
                    // The view is set to GONE only when the fade to alpha 0 ends, so the whole
                    // fade is seen before it leaves the layout.
                    popupBackground.animate()
                            .setDuration(400)
                            .alpha(0f)
                            .setListener(new Animator.AnimatorListener() {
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
        } catch (Exception ex){}
    }

    /**
     * Set while either slide runs and cleared in onAnimationEnd. While it is true, every call
     * returns at once, so a burst of scroll events cannot restart an animation midway.
     */
    private boolean animating = false;
    private void animateShuffleButton(boolean visible){
        if (animating) return;

        if (visible){
            // The button is brought back only when it is away from translation 0, its resting,
            // visible position.
            if (shuffleButton.getTranslationY() != 0){
                animating = true;
                shuffleButton.animate()
                        .translationY(0)
                        .setDuration(400)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animating = false;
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
            // The button is hidden only from its resting position, by sliding it 68 dp downwards.
            // A button that has already moved is left as it is.
            if (shuffleButton.getTranslationY() == 0){
                animating = true;

                shuffleButton.animate()
                        .translationY(StringUtils.dpToPx(activity, 68))
                        .setDuration(400)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animating = false;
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

    /**
     * Holds the latest search so the text watcher can cancel it before starting another.
     */
    private SearchFoldersTask searchTask = null;
    /**
     * Filters the full folders list in the background and replaces filteredFolders with the
     * matches on the UI thread.
     */
    class SearchFoldersTask extends AsyncTask<String, Void, ArrayList<Playlist>>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The empty view is hidden while the search runs and decided again once results
            // arrive.
            noDataView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(ArrayList<Playlist> folder) {
            super.onPostExecute(folder);

            // Matches replace the shown list in place. Zero matches shows the no-data view even
            // when folders is not empty.
            filteredFolders.clear();
            filteredFolders.addAll(folder);

            adapter.notifyDataSetChanged();

            if (filteredFolders.size() == 0){
                noDataView.setVisibility(View.VISIBLE);
            } else {
                noDataView.setVisibility(View.GONE);
            }
        }

        @Override
        protected ArrayList<Playlist> doInBackground(String... strings) {
            // Matching uses only the last path segment of each folder name. For example,
            // "/storage/Music/Rock Hits" is tested as the normalized "Rock Hits", so a query that
            // matches only a parent directory finds nothing.
            ArrayList<Playlist> _folders = new ArrayList<>();
            for (Playlist item : folders){
                File folderName = new File(item.getName());
                String name = StringUtils.normalize(folderName.getName(), true, true);
                // strings[0] is the keyword the text watcher has already normalized, and contains
                // is a plain substring test.
                if (name.contains(strings[0])){
                    _folders.add(item);
                }
            }
            return _folders;
        }
    }

    /**
     * Builds one Playlist per folder in the background. On the UI thread it moves favourite
     * folders to the front and publishes the result to both lists.
     */
    class LoadFoldersTask extends AsyncTask<Void, Void, ArrayList<Playlist>> {
        /**
         * Held weakly so a pending task does not keep a finished activity alive. onPostExecute
         * returns early once the reference has been cleared.
         */
        private WeakReference<FolderActivity> activityRef;

        public LoadFoldersTask(FolderActivity fra){
            activityRef = new WeakReference<>(fra);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The refresh spinner shows for the whole load, including loads that were not started
            // by a swipe.
            swipeRefresh.setRefreshing(true);
            noDataView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(ArrayList<Playlist> _folders) {
            super.onPostExecute(_folders);

            if (activityRef == null || activityRef.get() == null) return;
            FolderActivity activity = (FolderActivity) activityRef.get();

            activity.swipeRefresh.setRefreshing(false);

            com.ixvodex.media.setting.model.Playlist favorite = null;
            // The lookup of the id -3 playlist is repeated here on the UI thread, independent of
            // the favouritePlaylist mode used in doInBackground.
            List<com.ixvodex.media.setting.model.Playlist> database = com.ixvodex.media.setting.model.Playlist.loadPlaylists(app.database.getFavoriteDao(), activity.activity);
            for (com.ixvodex.media.setting.model.Playlist temp : database){
                // the favourites playlist has id -3
                if (temp.getId() == -3){
                    favorite = temp;
                    break;
                }
            }

            // Without an id -3 playlist, the sorted order from doInBackground is kept unchanged.
            if (favorite == null){
                activity.folders.clear();
                activity.folders.addAll(_folders);
            } else {
                activity.folders.clear();
                // Each favourite is inserted at index 0, so favourites end up at the front in
                // reverse sorted order. For example, sorted A, B, C with A and C as favourites
                // gives C, A, B.
                for (Playlist folder : _folders){
                    if (favorite.hasExtItem(FolderActivity.this, folder.getName())){
                        activity.folders.add(0, folder);
                    } else {
                        activity.folders.add(folder);
                    }
                }
            }

            // filteredFolders is reset to the full list, so search text still in the box no longer
            // filters what is shown until it is edited again.
            activity.filteredFolders.clear();
            activity.filteredFolders.addAll(folders);

            adapter.notifyDataSetChanged();

            // The empty view reflects the full list, which is exactly what has just been shown.
            if (activity.folders.size() == 0){
                activity.noDataView.setVisibility(View.VISIBLE);
            } else {
                activity.noDataView.setVisibility(View.GONE);
            }
        }

        @Override
        protected ArrayList<Playlist> doInBackground(Void... voids) {
            ArrayList<Playlist> _folders = new ArrayList<>();

            try {
                // The map links each folder name to that folder's audio list. A HashMap has no
                // fixed order, which is why the result is sorted below.
                HashMap<String, ArrayList<AudioData>> listFolders = DataHolderNew.getListMusicByFolder();

                // In favourites mode, only map entries whose key appears among the id -3
                // playlist's ext item names are kept. If that playlist does not exist, the result
                // is empty.
                if (favoritePlaylist){
                    com.ixvodex.media.setting.model.Playlist favorite = null;
                    List<com.ixvodex.media.setting.model.Playlist> database = com.ixvodex.media.setting.model.Playlist.loadPlaylists(app.database.getFavoriteDao(), activity);
                    for (com.ixvodex.media.setting.model.Playlist temp : database){
                        if (temp.getId() == -3){
                            favorite = temp;
                            break;
                        }
                    }

                    if (favorite != null){
                        ArrayList<String> favoriteFolders = favorite.getExtItemNames(activity);
                        for (Map.Entry<String, ArrayList<AudioData>> entry : listFolders.entrySet()) {
                            if (favoriteFolders.contains(entry.getKey())){
                                Playlist folder = new Playlist(entry.getKey(), entry.getValue());
                                folder.setLimit(1);
                                _folders.add(folder);
                            }
                        }
                    }
                } else {
                    for (Map.Entry<String, ArrayList<AudioData>> entry : listFolders.entrySet()) {
                        Playlist folder = new Playlist(entry.getKey(), entry.getValue());
                        folder.setLimit(1);
                        _folders.add(folder);
                    }
                }
                // Sorts by name, ignoring case. For example, "/b", "/A", "/c" becomes "/A", "/b",
                // "/c".
                Collections.sort(_folders, new Comparator<Playlist>() {
                    @Override
                    public int compare(Playlist playlist, Playlist t1) {
                        return playlist.getName().compareToIgnoreCase(t1.getName());
                    }
                });
            } catch (Exception ex){}

            return _folders;
        }
    }
}
