/*
 * Shows the library grouped by the keys of DataHolderNew.getListMusicByArtist() as a two-column
 * grid, with pull-to-refresh and a shuffle button that queues one random group. ArtistLoadTask
 * builds and sorts the groups off the UI thread and stores them in allArtists. It then sets
 * Playlist.artistFavoriteChanged and calls refreshList(true), which moves groups found in the
 * playlist with id -1L to the front on TaskRunner and posts the result into displayedList, the
 * adapter's list. A load also starts on pull-to-refresh, on reload(), and when onMessageEvent
 * receives an ArtworkInfo whose key is action_gen_new_data.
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
import android.view.inputmethod.InputMethodManager;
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
import app.adapter.ArtistAdapter;
import app.adapter.PlaylistActionListener;
import app.concurrent.ArtworkInfo;
import app.concurrent.ImageUtils;
import app.dialog.PopupMenus;
import app.home.HomeFragment;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ArtistListView extends BaseListView {
    /**
     * True while a shuffle-button slide runs. animateShuffleButton ignores calls until
     * onAnimationEnd resets it.
     */
    private boolean animating = false;
    private RecyclerView recyclerView;
    /**
     * Handed to the adapter at construction. This class changes it only in the UI-thread runnable
     * posted by refreshList, followed by notifyDataSetChanged.
     */
    private ArrayList<app.playlist.Playlist> displayedList = new ArrayList<>();
    /**
     * The last sorted load. refreshList copies it first, so the worker never reads this list while
     * onPostExecute clears and refills it.
     */
    private ArrayList<app.playlist.Playlist> allArtists = new ArrayList<>();
    private ArtistAdapter adapter;
    private TextViewExt noDataView;
    private SwipeRefreshLayout swipeRefresh;
    private HomeFragment homeFragment;
    private App app;
    private ImageView shuffleButton;

    /**
     * No index is taken. This grid always uses 2 for the "type" extra, for setLimit and as the
     * saved folder id.
     */
    public ArtistListView(Context context, HomeFragment homeFragment) {
        super(context);
        this.homeFragment = homeFragment;
        setupViews();
    }

    /**
     * Views and the adapter are ready before the first ArtistLoadTask at the end starts, because
     * its onPreExecute touches swipeRefresh and noDataView.
     */
    private void setupViews() {
        // Inflate layout XML cho danh sách nghệ sĩ
        View contentView = LinearLayout.inflate(getContext(), R.layout.list_home_srl, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        addView(contentView, params);

        // The refresh, shuffle and favorites code all need app.database from this field.
        app = (App) getContext().getApplicationContext();

        // Ánh xạ view
        shuffleButton = contentView.findViewById(R.id.list_home_srl_ivShuffle);
        noDataView = contentView.findViewById(R.id.list_home_srl_tvNoData);
        recyclerView = contentView.findViewById(R.id.list_home_srl_rcView);
        swipeRefresh = contentView.findViewById(R.id.list_home_srl_swipeRefreshLayout);

        // Cấu hình RecyclerView: grid 2 cột
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // Lắng nghe pull-to-refresh
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloading only happens when the read permission is granted.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // The data is reloaded, and only then is the grid rebuilt. Posting makes
                    // execute run on the UI thread, as AsyncTask requires, and the spinner stays
                    // on until ArtistLoadTask.onPostExecute.
                    DataHolderNew.load(getContext(), app.database, new DataHolderNewListener() {
                        @Override
                        public void onLoaded() {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    new ArtistLoadTask().execute();
                                }
                            });
                        }
                    });
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        // Khởi tạo adapter và gán cho RecyclerView
        adapter = new ArtistAdapter(getContext(), displayedList, new PlaylistActionListener() {
            @Override
            public void onItemAdded(app.playlist.Playlist playlist) {
                // The soft keyboard is hidden using the grid's window token before the popup
                // opens. The same is done before opening the list screen.
                if (recyclerView != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                }
                // The cast fails with ClassCastException unless the context is a MainActivityNew.
                // Artwork and favorite changes only redraw the grid.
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
                if (recyclerView != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                }
                Intent intent = new Intent(getContext(), ListMusicActivity.class);
                // "type" is fixed at 2 here, and "name" carries the group name to the list screen.
                intent.putExtra("type", 2);
                intent.putExtra("name", playlist.getName());
                try {
                    // If showPopupAd returns true, nothing more happens here. A false result or
                    // any exception leads to startActivity.
                    if (getMyActivity().showPopupAd(intent, true)) return;
                } catch (Exception e) {

                }
                getContext().startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);

        // Lắng nghe scroll để ẩn/hiện nút shuffle
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A positive dy hides the button. A dy of zero or less brings it back.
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
                // The fragment's handleTouch result decides whether the event is consumed. With no
                // fragment, false lets the grid handle the touch.
                if (homeFragment != null) {
                    return homeFragment.handleTouch(event);
                } else {
                    return false;
                }
            }
        });

        // Nút shuffle: phát ngẫu nhiên một nghệ sĩ
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens unless canRunEverySecond returns true.
                if (ImageUtils.canRunEverySecond()) {
                    try {
                        AppSettings appSettings = AppSettings.getInstance(app.database.getSettingDao());
                        MediaPlaybackService musicService = PlayerManager.ServiceHolder.getService();
                        if (displayedList.size() > 0) {
                            // The draw follows displayedList's current order, favorites first. For
                            // example, 3 groups give randomIndex in 0..2.
                            int randomIndex = new Random().nextInt(displayedList.size());
                            long[] ids = new long[displayedList.get(randomIndex).getSongs().size()];
                            for (int i = 0; i < ids.length; i++) {
                                ids[i] = displayedList.get(randomIndex).getSongs().get(i).getId();
                            }
                            // A group with 5 songs gives rd in 0..4, and ids[rd] is saved as the
                            // last audio id with folder id 2 and the group name as the folder
                            // path. With 0 songs, nextInt(0) throws and the catch leaves playback
                            // and settings unchanged.
                            int rd = new Random().nextInt(ids.length);
                            musicService.openQueue(ids, rd);
                            appSettings.setLastFolderId(2L);
                            appSettings.setFolderPath(displayedList.get(randomIndex).getName());
                            appSettings.setLastAudioId(ids[rd]);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });

        // Load dữ liệu nghệ sĩ
        new ArtistLoadTask().execute();
    }

    // Animation ẩn/hiện nút shuffle
    private void animateShuffleButton(boolean show) {
        // Showing needs a nonzero translationY and hiding needs exactly 0, so repeated scroll
        // events in one direction start at most one slide.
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
                // Hiding moves the button down by 68 dp in pixels, over 400 ms.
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

    // Refresh lại danh sách nghệ sĩ
    public void reload() {
        // Regroups whatever getListMusicByArtist() returns now, without calling DataHolderNew.load
        // first.
        new ArtistLoadTask().execute();
    }

    // Làm mới danh sách, có thể chạy background hoặc adapter
    public void refreshList(boolean in_background) {
        // With in_background false, only the adapter is redrawn. With true, the work runs only
        // when Playlist.artistFavoriteChanged is set, and the flag is cleared at once so a
        // repeated call does nothing until it is set again.
        try {
            if (in_background) {
                if (!Playlist.artistFavoriteChanged) return;
                Playlist.artistFavoriteChanged = false;
                final ArrayList<app.playlist.Playlist> source = new ArrayList<>(allArtists);
                TaskRunner.INSTANCE.execute(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<app.playlist.Playlist> newList = new ArrayList<>();
                        try {

                            Playlist playlistFavorites = null;
                            // The first loaded playlist with id -1L is the one used.
                            for (com.ixvodex.media.setting.model.Playlist playlist : com.ixvodex.media.setting.model.Playlist.loadPlaylists(app.database.getFavoriteDao(), getContext())) {
                                // The playlist whose getId() is -1L is the one whose items decide
                                // which artists go first.
                                if (playlist.getId() == -1L) {
                                    playlistFavorites = playlist;
                                    break;
                                }
                            }
                            if (playlistFavorites != null) {
                                for (app.playlist.Playlist playlist : source) {
                                    if (playlistFavorites.hasExtItem(getContext(), playlist.getName())) {
                                        // Inserting at 0 reverses the favorites among themselves.
                                        // For example, sorted A, B, C with A and C as favorites
                                        // gives C, A, B.
                                        newList.add(0, playlist);
                                    } else {
                                        newList.add(playlist);
                                    }
                                }
                            } else {
                                // If no playlist with id -1L is found, the sorted order from the
                                // last load is kept as it is.
                                newList.addAll(source);
                            }
                        } catch (Exception e) {
                        }
                        // An exception above leaves the new list partly filled, and it is still
                        // published. It is posted because the adapter's list and
                        // notifyDataSetChanged must be touched on the UI thread.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                displayedList.clear();
                                displayedList.addAll(newList);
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

    // AsyncTask load dữ liệu nghệ sĩ từ DataHolderNew
    class ArtistLoadTask extends AsyncTask<Void, Void, ArrayList<app.playlist.Playlist>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner starts here. onPostExecute stops it in every case, since doInBackground
            // always returns a list.
            swipeRefresh.setRefreshing(true);
            noDataView.setVisibility(GONE);
        }

        @Override
        protected ArrayList<app.playlist.Playlist> doInBackground(Void... voids) {
            ArrayList<app.playlist.Playlist> list = new ArrayList<>();
            try {
                // Each map key becomes one group, holding the entry's songs.
                for (Map.Entry<String, ArrayList<AudioData>> entry : DataHolderNew.getListMusicByArtist().entrySet()) {
                    app.playlist.Playlist artist = new app.playlist.Playlist(entry.getKey(), entry.getValue());
                    artist.setLimit(2);
                    list.add(artist);
                }
                // Names equal except for case keep the map's iteration order, because
                // Collections.sort is stable.
                Collections.sort(list, new Comparator<app.playlist.Playlist>() {
                    @Override
                    public int compare(app.playlist.Playlist o1, app.playlist.Playlist o2) {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                });
            } catch (Exception e) {
            }
            // After an exception, whatever was built is returned, possibly an empty list.
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<app.playlist.Playlist> list) {
            super.onPostExecute(list);
            swipeRefresh.setRefreshing(false);
            allArtists.clear();
            allArtists.addAll(list);
            // Forcing the flag lets refreshList(true) pass its guard. Otherwise displayedList
            // would keep the groups from before this load.
            Playlist.artistFavoriteChanged = true;
            refreshList(true);
            // The check reads allArtists, which is already set. displayedList is replaced only
            // after the posted runnable runs.
            if (allArtists.size() == 0) {
                noDataView.setVisibility(VISIBLE);
            } else {
                noDataView.setVisibility(GONE);
            }
        }
    }

    // Tải lại dữ liệu khi nhận sự kiện action_gen_new_data
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ArtworkInfo artworkInfo) {
        // ThreadMode.MAIN delivers the event on the main thread, so execute is called where
        // AsyncTask needs it. Other keys are ignored, and a null key makes the switch throw
        // NullPointerException, which the catch absorbs.
        try {
            switch (artworkInfo.getKey()) {
                case "action_gen_new_data":
                    new ArtistLoadTask().execute();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {

        }
    }
}
