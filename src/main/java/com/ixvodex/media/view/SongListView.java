/*
 * Shows the song list as a sorted pull-to-refresh list with a floating shuffle button, filled only
 * when currentIndex is 4. loadSongs copies DataHolderNew's sorted list, re-sorts it by the sort
 * code from AppPrefs and passes it to AdInserter.insertAds. It then builds a fresh
 * AudioListAdapter and sets it on the RecyclerView. refresh drives loadSongs from the constructor
 * and again after a swipe refresh has reloaded DataHolderNew. Selecting a song is forwarded to
 * each registered listener, and the shuffle button queues DataHolderNew's full sorted list from a
 * random start.
 */
package com.ixvodex.media.view;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.AudioListAdapter;
import app.adapter.AudioListListener;
import app.concurrent.ImageUtils;
import app.concurrent.SpacingDecoration;
import app.dialog.AdInserter;
import app.dialog.AppPrefs;
import app.dialog.PopupMenus;
import app.home.HomeFragment;
import app.text.StringUtils;

import androidx.core.content.ContextCompat;

import com.alnolor.base.view.TextViewExt;
import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.DataHolderNewListener;
import com.ixvodex.media.setting.model.AppSettings;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class SongListView extends BaseListView {

    private App app;
    private TextViewExt noDataView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView shuffleButton;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private AudioListAdapter adapter;
    private boolean animating = false;
    /**
     * Single list reused by every load: loadSongs clears and refills it. Callers of getListAudio
     * therefore hold the same object that later loads rewrite.
     */
    private ArrayList<AudioData> listAudio = new ArrayList<>();
    private HomeFragment homeFragment;

    /**
     * currentIndex is stored before initViews because initViews ends with refresh, which loads
     * only when currentIndex is 4.
     */
    public SongListView(Context context, int currentIndex, HomeFragment homeFragment) {
        super(context);
        this.currentIndex = currentIndex;
        this.homeFragment = homeFragment;
        initViews();
    }

    /**
     * Runs on the UI thread, because it sets a new adapter and changes view visibility. Sort codes
     * 0 to 7 choose title, duration, date added or size, each ascending then descending. Any other
     * code keeps DataHolderNew's own order.
     */
    private void loadSongs() {
        listAudio.clear();
        listAudio.addAll(DataHolderNew.getListMusicAllSorted());
        switch (AppPrefs.getInstance2().getSort()) {
            case 0:
                // title_a_z
                Collections.sort(listAudio, new Comparator<AudioData>() {
                    public int compare(AudioData a, AudioData b) {
                        return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
                    }
                });
                break;
            case 1:
                // title_z_a
                Collections.sort(listAudio, new Comparator<AudioData>() {
                    public int compare(AudioData a, AudioData b) {
                        return b.getDisplayName().compareToIgnoreCase(a.getDisplayName());
                    }
                });
                break;
            case 2:
                // duration_asc
                Collections.sort(listAudio, new Comparator<AudioData>() {
                    public int compare(AudioData a, AudioData b) {
                        // Compares with < instead of subtracting, so large values cannot overflow
                        // the result. Equal durations return 0, and Collections.sort is stable, so
                        // ties keep DataHolderNew's order.
                        if (a.getDuration() == b.getDuration()) {
                            return 0;
                        }
                        return a.getDuration() < b.getDuration() ? -1 : +1;
                    }
                });
                break;
            case 3:
                // duration_desc
                Collections.sort(listAudio, new Comparator<AudioData>() {
                    public int compare(AudioData a, AudioData b) {
                        if (a.getDuration() == b.getDuration()) {
                            return 0;
                        }
                        // The same test with the results flipped gives longest first. For
                        // durations 300 and 120, a < b is false, so the comparator returns -1 and
                        // 300 comes first.
                        return a.getDuration() < b.getDuration() ? +1 : -1;
                    }
                });
                break;
            case 4:
                // date_asc
                Collections.sort(listAudio, new Comparator<AudioData>() {
                    public int compare(AudioData a, AudioData b) {
                        if (a.getDateAdd() == b.getDateAdd()) {
                            return 0;
                        }
                        return a.getDateAdd() < b.getDateAdd() ? -1 : +1;
                    }
                });
                break;
            case 5:
                // date_desc
                Collections.sort(listAudio, new Comparator<AudioData>() {
                    public int compare(AudioData a, AudioData b) {
                        if (a.getDateAdd() == b.getDateAdd()) {
                            return 0;
                        }
                        // Newest first: the larger getDateAdd value sorts ahead, and equal values
                        // keep their incoming order.
                        return a.getDateAdd() < b.getDateAdd() ? +1 : -1;
                    }
                });
                break;
            case 6:
                // size_asc
                Collections.sort(listAudio, new Comparator<AudioData>() {
                    public int compare(AudioData a, AudioData b) {
                        if (a.getSize() == b.getSize()) {
                            return 0;
                        }
                        return a.getSize() < b.getSize() ? -1 : +1;
                    }
                });
                break;
            case 7:
                // size_desc
                Collections.sort(listAudio, new Comparator<AudioData>() {
                    public int compare(AudioData a, AudioData b) {
                        if (a.getSize() == b.getSize()) {
                            return 0;
                        }
                        // Largest first, with equal sizes left in their incoming order.
                        return a.getSize() < b.getSize() ? +1 : -1;
                    }
                });
                break;
        }

        // Called only after the sort, so the comparators above never see the inserted entries.
        AdInserter.insertAds(getContext(), listAudio);
        // A new adapter is built on every load and set on the list, so the adapter field always
        // refers to the one shown. The callbacks below read the fields of this view.
        adapter = new AudioListAdapter(getContext(), listAudio, new AudioListListener() {
            @Override
            public void onAudioClicked(AudioData audioData) {
                // Every registered listener receives the tapped song, this view's currentIndex and
                // an empty string.
                for (BaseAudioListLayout.OnAudioSelectedListener listener : listeners) {
                    listener.onAudioSelected(audioData, currentIndex, "");
                }
            }

            @Override
            public void onMoreClicked(final AudioData audio) {
                PopupMenus.showLocalMenu((MainActivityNew) getContext(), audio, recyclerView, new PopupMenus.LocalCallback() {
                    @Override
                    public void onArtworkChanged() {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onDeleted() {
                        // Removes the same object from the shown list, which may also hold
                        // inserted ads, and redraws all rows.
                        listAudio.remove(audio);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onDeleteClicked() {

                    }
                }, false);
            }

            @Override
            public void onArtistClicked() {

            }


        });
        recyclerView.setAdapter(adapter);
        if (listAudio.size() == 0) {
            noDataView.setVisibility(VISIBLE);
        } else {
            noDataView.setVisibility(GONE);
        }
    }

    private void initViews() {
        app = (App) getContext().getApplicationContext();
        contentView = LinearLayout.inflate(getContext(), R.layout.list_home_srl, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        addView(contentView, lp);

        shuffleButton = contentView.findViewById(R.id.list_home_srl_ivShuffle);
        recyclerView = contentView.findViewById(R.id.list_home_srl_rcView);
        noDataView = contentView.findViewById(R.id.list_home_srl_tvNoData);
        swipeRefreshLayout = contentView.findViewById(R.id.list_home_srl_swipeRefreshLayout);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingDecoration(getContext()));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads only when the read permission is granted. Otherwise nothing is reloaded
                // and the refresh indicator is cleared.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Reloads DataHolderNew using the app database, then refreshes from the loaded
                    // data.
                    DataHolderNew.load(getContext(), app.database, new DataHolderNewListener() {
                        @Override
                        public void onLoaded() {
                            // post runs refresh and the spinner reset on the view's UI thread,
                            // which loadSongs needs because it touches views.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    refresh();
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });

                        }
                    });
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dy > 0 hides the button. A dy of 0 or less, including the zero-delta callback
                // after a layout, shows it.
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
                // Hands every touch to the fragment when one is set. Otherwise the RecyclerView
                // handles the touch itself.
                if (homeFragment != null) {
                    return homeFragment.handleTouch(event);
                }
                return false;
            }
        });

        shuffleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ImageUtils.canRunEverySecond()) {
                    try {
                        AppSettings pref = AppSettings.getInstance(app.database.getSettingDao());
                        MediaPlaybackService playerService = PlayerManager.ServiceHolder.getService();
                        // Shuffles only when currentIndex is 4. The local listAudio array shadows
                        // the field and takes ids straight from DataHolderNew.listMusicAllSorted,
                        // so inserted ads and the chosen sort order play no part. For example,
                        // with 5 ids, pos might be 2; the queue starts there, and that id is saved
                        // with folder id 4.
                        if (currentIndex == 4) {
                            int size = DataHolderNew.listMusicAllSorted.size();
                            long[] listAudio = new long[size];
                            for (int i = 0; i < size; i++) {
                                listAudio[i] = DataHolderNew.listMusicAllSorted.get(i).getId();
                            }
                            int pos = new Random().nextInt(size);
                            playerService.openQueue(listAudio, pos);
                            pref.setLastFolderId(4L);
                            pref.setLastAudioId(listAudio[pos]);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
        refresh();
    }

    /**
     * When isHidden is true, the button slides back to translationY 0. When it is false, it slides
     * down by 68 dp. The animating flag drops calls made while a 400 ms slide is running.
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
     * Returns the live list, with any inserted ads included.
     */
    public ArrayList<AudioData> getListAudio() {
        return listAudio;
    }

    /**
     * Passes the live list to AdInserter.removeAds and returns whatever that call returns.
     */
    public ArrayList<AudioData> getListAudioNormal() {
        return AdInserter.removeAds(listAudio);
    }

    /**
     * Only currentIndex 4 reloads. For any other value, the list and adapter stay as they are.
     */
    public void refresh() {
        if (currentIndex == 4) {
            loadSongs();
        }
    }

    /**
     * Redraws the current rows without re-reading or re-sorting the list. Any exception from
     * notifying is ignored.
     */
    public void refreshAdapter() {
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }
}
