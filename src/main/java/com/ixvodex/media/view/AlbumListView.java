/*
 * Shows the music library grouped by the keys of DataHolderNew.getListMusicByAlbum() as a
 * two-column grid, with pull-to-refresh, a shuffle button and per-item menu and open actions.
 * AlbumLoadTask builds one app.playlist.Playlist per map entry off the UI thread and sorts the
 * groups by name. Its onPostExecute stores them in allAlbums, sets Playlist.albumFavoriteChanged
 * and calls refreshList(true). That call reorders a copy on TaskRunner so groups found in the
 * playlist with id -2L come first, then posts the result into displayedList, the list handed to
 * the adapter. The shuffle button reads displayedList or the shared
 * DataHolderNew.listMusicAllSorted, and slides away or back as the grid scrolls.
 */
package com.ixvodex.media.view;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnolor.base.view.TextViewExt;
import com.ixvodex.media.activity.ListMusicActivity;
import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.DataHolderNewListener;
import com.ixvodex.media.setting.model.AppSettings;
import com.ixvodex.media.setting.model.Playlist;
import com.redplayer.redmusicplayer.musicplayer.R;

import app.concurrent.TaskRunner;
import app.text.StringUtils;
import app.adapter.AlbumAdapter;
import app.adapter.PlaylistActionListener;
import app.concurrent.ImageUtils;
import app.dialog.PopupMenus;
import app.home.HomeFragment;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Random;

public class AlbumListView extends BaseListView {
    /**
     * Set while a shuffle-button slide runs. animateShuffleButton returns at once while it is
     * true, and onAnimationEnd clears it.
     */
    private boolean animating = false;
    private RecyclerView recyclerView;
    /**
     * Passed to the adapter when it is built. This class changes it only in the runnable that
     * refreshList posts, which runs on the UI thread before notifyDataSetChanged.
     */
    private ArrayList<app.playlist.Playlist> displayedList = new ArrayList<>();
    /**
     * The sorted result of the last load. refreshList copies it before starting the worker, so the
     * worker reads its own list rather than this one, which onPostExecute clears and refills.
     */
    private ArrayList<app.playlist.Playlist> allAlbums = new ArrayList<>();
    private AlbumAdapter adapter;
    private TextViewExt noDataView;
    private SwipeRefreshLayout swipeRefresh;
    private HomeFragment homeFragment;
    private App app;
    private ImageView shuffleButton;

    /**
     * index must be stored before setupViews runs. setupViews starts the first AlbumLoadTask,
     * whose background step passes currentIndex to setLimit, and the listeners read it later for
     * the shuffle branch and the "type" extra.
     */
    public AlbumListView(Context context, final int index, HomeFragment homeFragment) {
        super(context);
        this.currentIndex = index;
        this.homeFragment = homeFragment;
        setupViews();
    }

    /**
     * Views are bound and the adapter is set before the first AlbumLoadTask starts, so its
     * onPreExecute finds swipeRefresh and noDataView ready.
     */
    private void setupViews() {
        // The refresh, shuffle and favorites code all reach the database through this field.
        app = (App) getContext().getApplicationContext();
        // Load giao diện từ XML
        contentView = LinearLayout.inflate(getContext(), R.layout.list_home_srl, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        addView(contentView, params);

        // Ánh xạ view
        shuffleButton = contentView.findViewById(R.id.list_home_srl_ivShuffle);
        recyclerView = contentView.findViewById(R.id.list_home_srl_rcView);
        noDataView = contentView.findViewById(R.id.list_home_srl_tvNoData);
        swipeRefresh = contentView.findViewById(R.id.list_home_srl_swipeRefreshLayout);

        // Cấu hình grid 2 cột
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // Lắng nghe thao tác refresh
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloading only happens when the read permission is granted; otherwise the refresh
                // indicator is cleared.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // The data is reloaded first, and the grid is rebuilt only after onLoaded. The
                    // task is posted so that execute runs on this view's UI thread, as AsyncTask
                    // requires, and the spinner stays on until AlbumLoadTask.onPostExecute turns
                    // it off.
                    DataHolderNew.load(getContext(), app.database, new DataHolderNewListener() {
                        @Override
                        public void onLoaded() {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    new AlbumLoadTask().execute();
                                }
                            });
                        }
                    });
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

        // Phát hiện scroll để ẩn/hiện nút
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A positive dy, scrolling toward later items, hides the button. A dy of zero or
                // less shows it.
                if (dy > 0) {
                    animateShuffleButton(false);
                } else {
                    animateShuffleButton(true);
                }
            }
        });

        // Chuyển sự kiện chạm cho HomeFragment
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The fragment's handleTouch result decides whether the grid consumes the event.
                // With no fragment, returning false lets the grid handle touches as usual.
                if (homeFragment != null) {
                    return homeFragment.handleTouch(event);
                } else {
                    return false;
                }
            }
        });

        // Nút shuffle: phát ngẫu nhiên album
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are acted on only when canRunEverySecond returns true; otherwise the click
                // does nothing.
                if (ImageUtils.canRunEverySecond()) {
                    try {
                        AppSettings appSettings = AppSettings.getInstance(app.database.getSettingDao());
                        MediaPlaybackService musicService = PlayerManager.ServiceHolder.getService();
                        if (currentIndex == 4) { // Trường hợp phát tất cả bài hát
                            // The queue holds every song in DataHolderNew.listMusicAllSorted, in
                            // that list's order. If the list is empty, nextInt(0) throws
                            // IllegalArgumentException, the catch below takes it and nothing
                            // plays.
                            long[] ids = new long[DataHolderNew.listMusicAllSorted.size()];
                            for (int i = 0; i < ids.length; i++) {
                                ids[i] = DataHolderNew.listMusicAllSorted.get(i).getId();
                            }
                            // rd is a random start position. For example, 10 songs give rd in
                            // 0..9, and ids[rd] is saved as the last audio id next to folder id 4.
                            int rd = new Random().nextInt(ids.length);
                            musicService.openQueue(ids, rd);
                            appSettings.setLastFolderId(4L);
                            appSettings.setLastAudioId(ids[rd]);
                        } else if ((currentIndex == 1 || currentIndex == 2 || currentIndex == 3) && displayedList.size() > 0) {
                            // Phát ngẫu nhiên một nhóm bài hát
                            int randomIndex = new Random().nextInt(displayedList.size());
                            // One group is drawn from displayedList, so the draw uses its current
                            // order, favorites first. Any of the indexes 1, 2 and 3 saves folder
                            // id 3 and uses the group's name as the folder path.
                            long[] ids = new long[displayedList.get(randomIndex).getSongs().size()];
                            for (int i = 0; i < ids.length; i++) {
                                ids[i] = displayedList.get(randomIndex).getSongs().get(i).getId();
                            }
                            // A group with no songs makes nextInt(0) throw. The catch absorbs it
                            // before openQueue is reached, so the queue and the settings are left
                            // as they were.
                            int rd = new Random().nextInt(ids.length);
                            musicService.openQueue(ids, rd);
                            appSettings.setLastFolderId(3L);
                            appSettings.setFolderPath(displayedList.get(randomIndex).getName());
                            appSettings.setLastAudioId(ids[rd]);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });

        adapter = new AlbumAdapter(getContext(), displayedList, new PlaylistActionListener() {
            @Override
            public void onItemAdded(app.playlist.Playlist playlist) {
                // The cast requires the view's context to be a MainActivityNew, or it throws
                // ClassCastException. Artwork and favorite changes only redraw the grid here;
                // order changes come from refreshList(true).
                PopupMenus.showGroupMenu((MainActivityNew) getContext(), playlist, recyclerView, new PopupMenus.ItemCallback() {
                    @Override
                    public void onArtworkReset() {
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFavoriteChanged() {
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onItemDeleted() {
                    }
                });
            }

            @Override
            public void onItemRemoved(app.playlist.Playlist playlist) {
                // The list screen receives this view's currentIndex as "type" and the group name
                // as "name".
                Intent intent = new Intent(getContext(), ListMusicActivity.class);
                intent.putExtra("type", currentIndex);
                intent.putExtra("name", playlist.getName());
                try {
                    // When showPopupAd returns true, the method returns without starting the
                    // activity. A false result or any exception falls through to startActivity
                    // below.
                    if (getMyActivity().showPopupAd(intent, true)) return;
                } catch (Exception e) {

                }
                getContext().startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        // Load dữ liệu album
        new AlbumLoadTask().execute();

    }

    // Animation shuffle button hiện/ẩn
    private void animateShuffleButton(boolean show) {
        // Each direction starts only from the opposite end: showing needs a nonzero translationY
        // and hiding needs exactly 0. A run of scroll events in one direction therefore starts at
        // most one slide.
        if (animating) return;
        if (show) {
            if (shuffleButton.getTranslationY() != 0) {
                animating = true;
                shuffleButton.animate().translationY(0).setDuration(400).setListener(new Animator.AnimatorListener() {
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
            if (shuffleButton.getTranslationY() == 0) {
                animating = true;
                // Hiding moves the button down by 68 dp converted to pixels, over 400 ms.
                shuffleButton.animate().translationY(StringUtils.dpToPx(getContext(), 68)).setDuration(400).setListener(new Animator.AnimatorListener() {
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

    // Reload danh sách album
    public void reload() {
        // Unlike pull-to-refresh, this does not call DataHolderNew.load. It regroups whatever
        // getListMusicByAlbum() returns now.
        new AlbumLoadTask().execute();
    }

    // Refresh danh sách album yêu thích hoặc cập nhật adapter
    public void refreshList(boolean in_background) {
        // With in_background true, nothing happens unless Playlist.albumFavoriteChanged is set.
        // The flag is cleared before the work starts, so later calls are skipped until someone
        // sets it again. With false, the adapter is only redrawn over the current displayedList.
        try {
            if (in_background) {
                if (!Playlist.albumFavoriteChanged) return;
                Playlist.albumFavoriteChanged = false;
                final ArrayList<app.playlist.Playlist> snapshot = new ArrayList<>(allAlbums);
                TaskRunner.INSTANCE.execute(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<app.playlist.Playlist> result = new ArrayList<>();
                        try {
                            Playlist playlistFavorites = null;
                            // Only the first loaded playlist with id -2L is used; its items decide
                            // which groups go first.
                            for (com.ixvodex.media.setting.model.Playlist playlist : com.ixvodex.media.setting.model.Playlist.loadPlaylists(app.database.getFavoriteDao(), getContext())) {
                                // The playlist whose getId() is -2L is the one whose items decide
                                // which albums go first.
                                if (playlist.getId() == -2L) {
                                    playlistFavorites = playlist;
                                    break;
                                }
                            }
                            if (playlistFavorites != null) {
                                for (app.playlist.Playlist playlist : snapshot) {
                                    if (playlistFavorites.hasExtItem(getContext(), playlist.getName())) {
                                        // add(0, ...) puts each match ahead of earlier matches, so
                                        // favorites come out in reverse sorted order. For example,
                                        // sorted A, B, C with A and C as favorites gives C, A, B.
                                        result.add(0, playlist);
                                    } else {
                                        result.add(playlist);
                                    }
                                }
                            } else {
                                // With no playlist of id -2L, the sorted order stays as it is.
                                result.addAll(snapshot);
                            }
                        } catch (Exception e) {
                        }
                        // The result is swapped in on the UI thread. If loading the favorites
                        // threw part way, whatever result holds at that point is still shown.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                displayedList.clear();
                                displayedList.addAll(result);
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            } else {
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {

        }
    }

    // AsyncTask load album từ DataHolderNew
    class AlbumLoadTask extends AsyncTask<Void, Void, ArrayList<app.playlist.Playlist>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner goes on here. onPostExecute always turns it off, because doInBackground
            // returns a list even after an exception.
            swipeRefresh.setRefreshing(true);
            noDataView.setVisibility(GONE);
        }

        @Override
        protected ArrayList<app.playlist.Playlist> doInBackground(Void... voids) {
            ArrayList<app.playlist.Playlist> list = new ArrayList<>();
            try {
                // One group is made per map key, and its songs are the entry's value.
                for (Map.Entry<String, ArrayList<AudioData>> entry : DataHolderNew.getListMusicByAlbum().entrySet()) {
                    app.playlist.Playlist album = new app.playlist.Playlist(entry.getKey(), entry.getValue());
                    // setLimit receives currentIndex, the value given to the constructor.
                    album.setLimit(currentIndex);
                    list.add(album);
                }
                // compareToIgnoreCase treats "abc" and "ABC" as equal. Collections.sort is stable,
                // so such names keep the map's iteration order.
                Collections.sort(list, new Comparator<app.playlist.Playlist>() {
                    @Override
                    public int compare(app.playlist.Playlist o1, app.playlist.Playlist o2) {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                });
            } catch (Exception e) {

            }
            // After an exception, the groups built so far are returned. The list can be empty.
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<app.playlist.Playlist> list) {
            super.onPostExecute(list);
            swipeRefresh.setRefreshing(false);
            allAlbums.clear();
            allAlbums.addAll(list);
            // The flag is forced on so that refreshList(true) passes its guard and publishes this
            // load. Without it, displayedList would keep the previous groups.
            Playlist.albumFavoriteChanged = true;
            refreshList(true);
            // The empty-state check uses allAlbums, which is filled at this point. displayedList
            // is filled later by the posted runnable.
            if (allAlbums.size() == 0) {
                noDataView.setVisibility(VISIBLE);
            } else {
                noDataView.setVisibility(GONE);
            }

        }
    }

}
