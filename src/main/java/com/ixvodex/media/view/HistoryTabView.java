/*
 * Shows the listening history as a list, loading rows off the main thread through LoadHistoryTask
 * into the shared historyItems list that the adapter and every click handler read. Tapping a row
 * queues all non-ad rows and starts at the tapped song, while the shuffle button plays one random
 * row on its own. Menu deletions and reloads change historyItems in place, then notify the adapter
 * and toggle the empty-state text. Scrolling slides the shuffle button out of view or back,
 * guarded by the animating flag.
 */
package com.ixvodex.media.view;

import android.animation.Animator;
import android.content.Context;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.OnRowClickListener;
import app.adapter.RecentItemAdapter;
import app.dialog.AdInserter;
import app.dialog.PopupMenus;
import app.home.HomeFragment;

import app.util.Logger;
import app.text.StringUtils;

import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.app.App;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.model.AppSettings;
import com.ixvodex.media.setting.model.HistoryItem;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class HistoryTabView extends BaseListView {
    private RecentItemAdapter adapter;
    /**
     * Backing list shared with the adapter. It is cleared and refilled in place rather than
     * replaced, so the adapter keeps seeing the same object. It can hold ad rows, which are marked
     * by a non-null getNativeAd().
     */
    private ArrayList<HistoryItem> historyItems = new ArrayList<>();
    private App app;
    private TextView noDataText;
    private RecyclerView recyclerView;
    private AppSettings playbackSettings;
    /**
     * Fetched from PlayerManager on the first row tap and reused after that.
     */
    private MediaPlaybackService musicService = null;
    private ImageView shuffleButton;
    /**
     * Receives raw touch events from the list; when null, the list handles touches normally.
     */
    private HomeFragment touchListener;
    /**
     * True while a show or hide animation runs and set back to false only in onAnimationEnd. While
     * it is true, animateShuffleButton ignores every call.
     */
    private boolean animating = false;

    public HistoryTabView(Context context, HomeFragment touchListener) {
        super(context);
        this.touchListener = touchListener;
        initView();
    }

    private void initView() {
        app = (App) getContext().getApplicationContext();
        // Holds the last played audio and folder ids that both play paths below write.
        playbackSettings = AppSettings.getInstance(app.database.getSettingDao());
        View inflate = LinearLayout.inflate(getContext(), R.layout.view_history_tab_home, null);
        addView(inflate, new LinearLayout.LayoutParams(-1, -1));
        shuffleButton = inflate.findViewById(R.id.view_history_tab_home_ivShuffle);
        recyclerView = inflate.findViewById(R.id.view_history_tab_home_rcView);
        noDataText = inflate.findViewById(R.id.view_history_tab_home_tvNoData);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new RecentItemAdapter(getContext(), historyItems, new OnRowClickListener() {
            @Override
            public void onRowClick(int position) {
                // Guards against a stale position after the list has shrunk, for example after a
                // delete but before the adapter rebinds.
                if (position >= historyItems.size()) {
                    return;
                }
                final HistoryItem historyItem = historyItems.get(position);
                try {
                    if (musicService == null) {
                        musicService = PlayerManager.ServiceHolder.getService();
                    }

                    //remove ads item
                    List<String> lists = new ArrayList<>();
                    // Builds the queue from music rows only, in list order. The tapped row's index
                    // has to be recomputed because ad rows shift the positions.
                    for (int i = 0; i < historyItems.size(); i++) {
                        HistoryItem item = historyItems.get(i);
                        if (item.getNativeAd() == null) lists.add(item.getMusicId());
                    }

                    // Example: rows [song "12", ad, song "30"] with a tap on position 2 give
                    // songIds {12, 30} and songPosition 1. If ids repeat, the last match wins
                    // because the loop never breaks. If none match, playback starts at 0.
                    long[] songIds = new long[lists.size()];
                    int songPosition = 0;
                    for (int i = 0; i < songIds.length; i++) {
                        songIds[i] = Long.parseLong(lists.get(i));
                        if (lists.get(i).equals(historyItem.getMusicId())) {
                            songPosition = i;
                        }
                    }
                    musicService.openQueue(songIds, songPosition);
                    playbackSettings.setLastAudioId(songIds[songPosition]);
                    // Records 4 as the last folder id, the same value the shuffle button stores.
                    playbackSettings.setLastFolderId(4L);
                } catch (Exception e) {
                    Logger.debug("history " + e.getMessage());
                }
            }

            @Override
            public void onMoreClick(int position) {
                // The captured item, not the position, is what onDeleted later removes, so the
                // right row goes even if the list has shifted.
                final HistoryItem history = historyItems.get(position);
                PopupMenus.showHistoryMenu((MainActivityNew) getContext(), history, recyclerView, new PopupMenus.HistoryCallback() {
                    @Override
                    public void onAllDeleted() {
                        historyItems.clear();
                        adapter.notifyDataSetChanged();

                        if (historyItems.size() == 0) {
                            noDataText.setVisibility(VISIBLE);
                        } else {
                            noDataText.setVisibility(GONE);
                        }
                    }

                    @Override
                    public void onDeleted() {
                        historyItems.remove(history);
                        adapter.notifyDataSetChanged();
                        if (historyItems.size() == 0) {
                            noDataText.setVisibility(VISIBLE);
                        } else {
                            noDataText.setVisibility(GONE);
                        }
                    }
                });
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
                // A positive dy means the user is scrolling toward later rows, which hides the
                // button. Any other value, including 0, shows it.
                if (dy > 0) {
                    animateShuffleButton(false);
                } else {
                    animateShuffleButton(true);
                }
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The home fragment's return value decides whether the event counts as consumed;
                // with no fragment, the list handles it normally.
                if (touchListener != null) {
                    return touchListener.handleTouch(event);
                }
                return false;
            }
        });
        shuffleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Picks one row uniformly and queues only that song. With an empty list,
                    // nextInt throws and the empty catch turns the tap into a no-op.
                    Random random = new Random();
                    int i = random.nextInt(historyItems.size());
                    HistoryItem historyItem = historyItems.get(i);

                    MediaPlaybackService musicPlayer = PlayerManager.ServiceHolder.getService();
                    musicPlayer.openQueue(new long[]{historyItem.getAudio().getId()}, 0);

                    playbackSettings.setLastFolderId(4L);
                    playbackSettings.setLastAudioId(historyItem.getAudio().getId());
                } catch (Exception e) {
                }
            }
        });
        loadHistory();
    }

    private void animateShuffleButton(final boolean show) {
        // Drops requests made while an animation runs, so a stream of scroll events doesn't stack
        // animations.
        if (animating) {
            return;
        }
        if (show) {
            // Animates only when the button is away from its resting offset, so repeated show
            // calls do nothing.
            if (shuffleButton.getTranslationY() != 0) {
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
                        })
                        .start();
            }
        } else {
            // Hides the button by moving it 68 dp down over 400 ms, and only from the resting
            // offset.
            if (shuffleButton.getTranslationY() == 0) {

                animating = true;
                shuffleButton.animate()
                        .translationY(StringUtils.dpToPx(getContext(), 68))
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
                        })
                        .start();
            }
        }
    }

    public void loadHistory() {
        // Each call starts a new task, and its result is applied whole in onPostExecute.
        new LoadHistoryTask().execute();
    }

    class LoadHistoryTask extends AsyncTask<Void, Void, ArrayList<HistoryItem>> {

        @Override
        protected ArrayList<HistoryItem> doInBackground(Void... voids) {
            ArrayList<HistoryItem> list = new ArrayList<>();
            try {
                list = new ArrayList<>(Arrays.asList(app.database.getHistoryDao().getAll()));
            } catch (Exception e) {
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<HistoryItem> historyList) {
            super.onPostExecute(historyList);
            try {
                // Runs on the main thread. The shared list is replaced in place, then handed to
                // AdInserter.insertAds before the adapter is notified, so any rows it adds are
                // drawn in the same pass.
                historyItems.clear();
                historyItems.addAll(historyList);
                AdInserter.insertAds(getContext(), historyItems);
                adapter.notifyDataSetChanged();
                if (historyItems.size() == 0) {
                    noDataText.setVisibility(VISIBLE);
                } else {
                    noDataText.setVisibility(GONE);
                }
            } catch (Exception e) {
            }
        }
    }

}
