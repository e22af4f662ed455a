/*
 * Shows song folders as a pull-to-refresh list with a floating shuffle button. A LoadFoldersTask
 * reads DataHolderNew's folder-to-songs map off the UI thread, wraps each entry in a Playlist and
 * sorts the result by name. Its onPostExecute then clears and refills the folders list that was
 * handed to the FolderAdapter, and notifies the adapter. Tapping a folder opens ListMusicActivity
 * for it, and the overflow menu can delete a folder from that same list. The shuffle button queues
 * a random song from a random folder, and scrolling slides that button out of view and back.
 */
package com.ixvodex.media.view;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.FolderActionListener;
import app.adapter.FolderAdapter;
import app.concurrent.SpacingDecoration;
import app.dialog.PopupMenus;
import app.home.HomeFragment;
import app.playlist.Playlist;
import app.text.StringUtils;

import com.alnolor.base.view.TextViewExt;
import com.ixvodex.media.activity.ListMusicActivity;
import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.model.AppSettings;
import com.redplayer.redmusicplayer.musicplayer.R;
import app.concurrent.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class FolderListView extends BaseListView {

    private App app;
    private RecyclerView recyclerView;
    private FolderAdapter adapter;
    private TextViewExt noDataView;
    private ImageView shuffleButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * List passed to the adapter at construction. It is only ever cleared, refilled or edited in
     * place, never reassigned, so the adapter and this view always refer to the same object.
     */
    private ArrayList<Playlist> folders = new ArrayList<>();
    /**
     * Set while a slide animation of the shuffle button runs. animateShuffleButton ignores every
     * call until onAnimationEnd clears it.
     */
    private boolean animating = false;
    /**
     * Receives every touch on the list through handleTouch. It may be null, and then touches are
     * not consumed here.
     */
    private HomeFragment homeFragment;

    public FolderListView(Context context, HomeFragment homeFragment) {
        super(context);
        this.homeFragment = homeFragment;
        initViews();
    }

    /**
     * Inflates the layout, wires the refresh, adapter, scroll, touch and shuffle handlers, and
     * only then starts the first load. This order means the adapter and views exist before any
     * task result arrives.
     */
    private void initViews() {
        app = (App) getContext().getApplicationContext();
        View contentView = LinearLayout.inflate(getContext(), R.layout.list_home_srl, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        addView(contentView, lp);

        shuffleButton = contentView.findViewById(R.id.list_home_srl_ivShuffle);
        recyclerView = contentView.findViewById(R.id.list_home_srl_rcView);
        noDataView = contentView.findViewById(R.id.list_home_srl_tvNoData);
        swipeRefreshLayout = contentView.findViewById(R.id.list_home_srl_swipeRefreshLayout);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SpacingDecoration(getContext()));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFolders();
            }
        });
        // Both handlers below first hide the soft keyboard using the list's window token, so it
        // does not stay open over a menu or a new screen.
        adapter = new FolderAdapter(getContext(), folders, 1, new FolderActionListener() {
            @Override
            public void onMoreClicked(final Playlist folder) {
                if (recyclerView != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                }
                PopupMenus.showGroupMenu((MainActivityNew) getContext(), folder, recyclerView, new PopupMenus.ItemCallback() {
                    @Override
                    public void onItemDeleted() {
                        try {
                            // Removes the same Playlist object the menu was opened for. The whole
                            // adapter is then redrawn, because the removed position is not
                            // tracked.
                            folders.remove(folder);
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

            @Override
            public void onItemClicked(Playlist folder) {
                if (recyclerView != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                }
                // Opens the song list for this folder, identified by its name together with type
                // 1.
                Intent intent = new Intent(getContext(), ListMusicActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("name", folder.getName());
                try {
                    // If showPopupAd returns true, the method returns without starting the
                    // activity itself. If it returns false or throws, the activity is started
                    // directly below.
                    if (getMyActivity().showPopupAd(intent, true)) {
                        return;
                    }
                } catch (Exception e) {

                }
                getContext().startActivity(intent);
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
                // Any downward scroll (dy > 0) slides the button away. A dy of 0 or less,
                // including the zero-delta callback RecyclerView sends after a layout, brings it
                // back.
                if (dy > 0) {
                    animateShuffleButton(false);
                } else {
                    animateShuffleButton(true);
                }
            }
        });

        recyclerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (homeFragment != null) {
                    // The fragment decides whether the touch is consumed. Returning false lets the
                    // RecyclerView handle scrolling as usual.
                    return homeFragment.handleTouch(event);
                }
                return false;
            }
        });

        shuffleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Proceeds only when ImageUtils.canRunEverySecond() returns true. Otherwise the
                // tap does nothing.
                if (ImageUtils.canRunEverySecond()) {
                    try {
                        AppSettings pref = AppSettings.getInstance(app.database.getSettingDao());
                        MediaPlaybackService playerService = PlayerManager.ServiceHolder.getService();
                        if (folders.size() > 0) {
                            // Picks a folder at random; with 3 folders, nextInt(3) yields 0 to 2.
                            // Its song ids are copied into a long array, because openQueue takes
                            // ids.
                            int folderPos = new Random().nextInt(folders.size());
                            long[] listAudio = new long[folders.get(folderPos).getSongs().size()];
                            for (int i = 0; i < listAudio.length; i++) {
                                listAudio[i] = folders.get(folderPos).getSongs().get(i).getId();
                            }
                            // pos indexes the same array that is queued, so the track that starts
                            // and the id saved as the last audio below always match.
                            int pos = new Random().nextInt(listAudio.length);
                            playerService.openQueue(listAudio, pos);
                            // Saves where playback came from: folder id 1, the chosen folder's
                            // name and the chosen song's id.
                            pref.setLastFolderId(1L);
                            pref.setFolderPath(folders.get(folderPos).getName());
                            pref.setLastAudioId(listAudio[pos]);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
        loadFolders();
    }

    /**
     * When isHidden is true, the button slides back to translationY 0. When it is false, the
     * button slides down by 68 dp. Each direction starts only if the button is not already in that
     * place, and the animating flag drops calls made mid-animation, so a stream of scroll events
     * runs at most one 400 ms slide at a time.
     */
    private void animateShuffleButton(boolean isHidden) {
        if (animating) {
            return;
        }
        if (isHidden) {
            if (shuffleButton.getTranslationY() != 0) {
                animating = true;
                shuffleButton.animate()
                        .translationY(0)
                        .setDuration(400)
                        .setListener(new Animator.AnimatorListener() {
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
                        })
                        .start();
            }
        } else {
            if (shuffleButton.getTranslationY() == 0) {
                animating = true;
                shuffleButton.animate()
                        .translationY(StringUtils.dpToPx(getContext(), 68))
                        .setDuration(400)
                        .setListener(new Animator.AnimatorListener() {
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
                        })
                        .start();
            }
        }
    }

    /**
     * Creates a new task on every call, because an AsyncTask instance can be executed only once.
     */
    public void loadFolders() {
        LoadFoldersTask task = new LoadFoldersTask();
        task.execute();
    }

    /**
     * Behaves exactly like loadFolders.
     */
    public void reloadFolders() {
        LoadFoldersTask task = new LoadFoldersTask();
        task.execute();
    }

    /**
     * onPreExecute shows the spinner on the UI thread, doInBackground builds the list off it, and
     * onPostExecute applies the result back on the UI thread. That is why the folders list and
     * adapter are touched only in onPostExecute.
     */
    class LoadFoldersTask extends AsyncTask<Void, Void, ArrayList<Playlist>> {

        @Override
        protected ArrayList<Playlist> doInBackground(Void... voids) {
            ArrayList<Playlist> list = new ArrayList<>();
            try {
                // Each map key becomes one folder named by that key, holding that key's songs,
                // with its limit set to 1.
                Map<String, ArrayList<AudioData>> hashMap = DataHolderNew.getListMusicByFolder();
                Iterator it = hashMap.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    Playlist folder = new Playlist(key, hashMap.get(key));
                    folder.setLimit(1);
                    list.add(folder);
                }
                // The case-insensitive comparison places "beats" between "Album" and "Chill".
                Collections.sort(list, new Comparator<Playlist>() {
                    public int compare(Playlist a, Playlist b) {
                        return a.getName().compareToIgnoreCase(b.getName());
                    }
                });
            } catch (Exception e) {

            }
            // If reading or sorting throws, whatever was added so far is returned, possibly
            // unsorted.
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<Playlist> list) {
            super.onPostExecute(list);
            try {
                // The spinner is cleared first. The empty-state text is shown only when no folders
                // came back.
                swipeRefreshLayout.setRefreshing(false);
                folders.clear();
                folders.addAll(list);
                adapter.notifyDataSetChanged();
                if (folders.size() == 0) {
                    noDataView.setVisibility(VISIBLE);
                } else {
                    noDataView.setVisibility(GONE);
                }
            } catch (Exception e) {

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Skips the spinner setup when the views are not assigned.
            if (swipeRefreshLayout == null || noDataView == null) {
                return;
            }
            swipeRefreshLayout.setRefreshing(true);
            noDataView.setVisibility(GONE);
        }
    }
}
