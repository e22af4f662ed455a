/*
 * Shows the playback service's queue as a reorderable, selectable list under an action bar.
 * loadPlayingList turns each queued id into a row built from DataHolderNew.listMusicAllSorted. The
 * rows go into a list that is passed to PlayingListAdapter and edited in place here. A tap plays a
 * row, and a drag moves the item in the service queue and then in the adapter. Selected rows can
 * be deleted, which re-enqueues the ids that remain, or the whole list can be saved as a new
 * playlist. Four local broadcast receivers, registered at construction, keep the playing row and
 * the play state current, and the owner must call unregisterReceivers.
 */
package com.ixvodex.media.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Logger;
import app.adapter.PlayingListAdapter;
import app.adapter.PlayingListListener;
import app.playlist.AudioAd;
import app.concurrent.ItemMoveCallback;

import com.alnolor.base.model.BaseTypeface;
import com.alnolor.base.view.TextViewExt;
import com.ixvodex.media.app.App;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.model.Playlist;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.ArrayList;

public class PlayingListView extends RelativeLayout {

    private App app;

    private PlayingListAdapter adapter;

    /**
     * Rows of the list. Code here indexes it with the service's queue position, so rows are
     * expected to line up with the queue entries.
     */
    private ArrayList<AudioAd> items;

    private RecyclerView recyclerView;

    private TextView titleText;

    private TextView deleteText;

    private ImageView menuIcon;

    /**
     * Fetched again in every setupList call. While it is null, the list stays empty and the title
     * is not updated.
     */
    private MediaPlaybackService playbackService = null;

    /**
     * Created after the adapter in setupList. onStartDrag only uses it once a drag begins, and by
     * then it is set.
     */
    private ItemTouchHelper itemTouchHelper;

    private TextViewExt playlistText;

    public PlayingListView(Context context) {
        super(context);
        this.items = new ArrayList<>();
        initViews();
    }

    /**
     * The title resource contains the literal token xxxxxx, which is replaced by the row count;
     * with 12 rows the title shows 12 in its place.
     */
    private void updateTitle() {
        if (playbackService != null) {
            titleText.setText(getContext().getString(R.string.playing_list_title).replace("xxxxxx", "" + items.size()));
        }
    }

    private void initViews() {
        View rootView = RelativeLayout.inflate(getContext(), R.layout.view_playing_list, null);
        addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.app = (App) getContext().getApplicationContext();
        // Lookups go through this view, which works because rootView was already added as a child
        // above.
        titleText = findViewById(R.id.activity_playing_list_actionbar_tvTitle);
        titleText.setTypeface(BaseTypeface.getInstance().getMedium());
        recyclerView = findViewById(R.id.activity_playing_list_rcView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);

        menuIcon = findViewById(R.id.activity_playing_list_actionbar_ivMenuLeft);
        deleteText = findViewById(R.id.activity_playing_list_actionbar_tvDelete);
        playlistText = findViewById(R.id.activity_playing_list_actionbar_tvPlaylist);

        // Must run after the views are found, since its listeners and loadPlayingList use them.
        setupList();

        // broadcast
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(playReceiver,
                new IntentFilter(MediaPlaybackService.Companion.getActionPlaying()));
        // Field initializers run before the constructor body, so these receivers already exist
        // when registered. They stay registered until unregisterReceivers.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(pauseReceiver,
                new IntentFilter(MediaPlaybackService.Companion.getActionPaused()));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(queueReceiver,
                new IntentFilter(MediaPlaybackService.Companion.getActionQueueChanged()));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver,
                new IntentFilter(MediaPlaybackService.Companion.getActionPositionChanged()));
    }

    /**
     * Leaves selection mode: it clears the select-all icon, restores the count title, hides delete
     * and shows the save-as-playlist action.
     */
    private void showDefaultActionBar() {
        menuIcon.setImageDrawable(null);
        updateTitle();
        deleteText.setVisibility(View.GONE);
        playlistText.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a new adapter around the same items list and fills it from the queue. It also wires
     * drag, delete and save-as-playlist, and attaches a new ItemTouchHelper to the RecyclerView.
     */
    public void setupList() {
        playbackService = PlayerManager.ServiceHolder.getService();
        adapter = new PlayingListAdapter(getContext(), items, new PlayingListListener() {
            @Override
            public void onItemClick(int position) {
                try {
                    // The service switches tracks first; the playing marker moves only if that
                    // call did not throw.
                    playbackService.playAt(position);
                    adapter.setPlayingPosition(position);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Logger.error("error set new currentPosition: " + e.getMessage());
                }
            }

            @Override
            public void onStartDrag(RecyclerView.ViewHolder holder) {
                itemTouchHelper.startDrag(holder);
            }

            @Override
            public void onSelectClick(int position) {
                // Selection state is kept on the AudioAd rows themselves, so it survives
                // rebinding.
                AudioAd ad = items.get(position);
                boolean check = items.get(position).isSelected();
                ad.setSelected(!check);
                adapter.notifyDataSetChanged();
                boolean isDefault = true;
                // The scan stops at the first selected row, because the selection-mode bar only
                // needs to be set up once. If no row is selected, the default bar comes back.
                for (AudioAd item : items) {
                    if (item.isSelected()) {
                        isDefault = false;
                        menuIcon.setImageResource(R.drawable.playing_list_ic_unselected);
                        menuIcon.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // In selection mode the menu icon selects every row.
                                for (AudioAd item : items) {
                                    item.setSelected(true);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                        titleText.setText(getContext().getString(R.string.playing_list_unchecked));
                        titleText.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // In selection mode a tap on the title clears every selection and
                                // leaves selection mode.
                                for (AudioAd item : items) {
                                    item.setSelected(false);
                                }
                                adapter.notifyDataSetChanged();
                                showDefaultActionBar();
                            }
                        });
                        deleteText.setVisibility(View.VISIBLE);
                        playlistText.setVisibility(View.GONE);
                        break;
                    }
                }
                if (isDefault) {
                    showDefaultActionBar();
                }
            }
        });


        loadPlayingList();

        ItemMoveCallback.ItemMoveListener itemMoveListener = new ItemMoveCallback.ItemMoveListener() {
            @Override
            public void onItemSelected(int position) {

            }

            @Override
            public void onItemMove(int indexFrom, int indexTo) {
                try {
                    // The service queue is moved first. Its queue position is then read back, so
                    // the playing marker follows wherever the service now reports the current
                    // track.
                    playbackService.moveQueueItem(indexFrom, indexTo);
                    adapter.setPlayingPosition(playbackService.getQueuePosition());
                    adapter.move(indexFrom, indexTo);
                } catch (Exception e) {
                    Logger.error("error move item: " + e.getMessage());
                }
            }
        };
        ItemMoveCallback itemMoveCallback = new ItemMoveCallback(itemMoveListener);

        deleteText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The playing song is found by the service's queue position in items. Its id
                    // is used later to find where that song lands after the removals.
                    AudioAd currentSong = items.get(playbackService.getQueuePosition());
                    long currentId = currentSong.getAudio().getId();
                    int next = playbackService.getQueuePosition();
                    // Each removal is followed by i--, so the row that shifted into slot i is
                    // checked too, and next drops once for every removed row before it. Example:
                    // rows A,B,C,D with C playing (next 2) and A and C selected. Removing A makes
                    // next 1, removing C leaves it at 1, so B and D remain and next 1 points at D.
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).isSelected()) {
                            items.remove(i);
                            if (i < next) next--;
                            i--;
                        }
                    }
                    if (items.size() > 0) {
                        long[] ids = new long[items.size()];
                        // When the playing song was among the removed rows, the row after it plays.
                        int pos = next < items.size() ? next : 0;
                        for (int i = 0; i < items.size(); i++) {
                            ids[i] = items.get(i).getAudio().getId();
                            // If the playing song was kept, its new index overrides next.
                            if (ids[i] == currentId) pos = i;
                        }
                        adapter.setPlayingPosition(pos);
                        playbackService.enqueue(ids, pos);
                    } else {
                        // When every row is deleted, the queue becomes just the playing song at
                        // position 0.
                        long[] ids = new long[1];
                        ids[0] = currentId;
                        playbackService.enqueue(ids, 0);
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Logger.error("error delete playinglist " + e.getMessage());
                }
                // Runs even after a failure, so selection mode always ends.
                showDefaultActionBar();
            }
        });

        itemTouchHelper = new ItemTouchHelper(itemMoveCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Asks for a name, then creates a playlist holding every row in its current order, whether
        // selected or not.
        playlistText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                View view = View.inflate(getContext(), R.layout.view_dialog_add, null);
                builder.setView(view);
                final EditText editText = view.findViewById(R.id.view_dialog_add_et);
                TextView tvCancel = view.findViewById(R.id.view_dialog_add_tvCancel);
                TextView tvOk = view.findViewById(R.id.view_dialog_add_tvOk);
                TextView tvTitle = view.findViewById(R.id.view_dialog_add_tvDone);
                tvTitle.setText("");
                tvOk.setText(getContext().getString(R.string.done));
                final AlertDialog dialog = builder.create();
                dialog.show();
                tvCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        dialog.dismiss();
                    }
                });

                tvOk.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (TextUtils.isEmpty(editText.getText().toString())) {
                            Toast.makeText(getContext(), getContext().getString(R.string.play_list_add_et_null)
                                    , Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Playlist newPlaylist = new Playlist();
                        newPlaylist.setName(editText.getText().toString());
                        // The database assigns the id. The id and the DAO are set on the object
                        // before it is appended to the list that Playlist.loadPlaylists returns
                        // and filled with songs.
                        long id = app.database.getFavoriteDao().insertAndGetId(newPlaylist);
                        newPlaylist.id = id;
                        newPlaylist.dao = app.database.getFavoriteDao();
                        Playlist.loadPlaylists(newPlaylist.dao, getContext()).add(newPlaylist);
                        int size = items.size();
                        long[] ids = new long[size];
                        for (int i = 0; i < size; i++) {
                            ids[i] = items.get(i).getAudio().getId();
                        }
                        newPlaylist.addSongs(ids);

                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        dialog.dismiss();

                        Toast.makeText(
                                getContext(),
                                getContext().getString(R.string.list_audio_library_popup_created_playlist) + " " + editText.getText().toString()
                                , Toast.LENGTH_SHORT).show();
                    }
                });
                // Focus goes to the name field and the keyboard is forced open. Cancel hides it,
                // and OK hides it only after a non-empty name.
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    /**
     * notifyDataSetChanged rebinds every row, unlike the payload updates the queue and position
     * receivers use.
     */
    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                adapter.setRunning(true);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                adapter.setRunning(false);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private BroadcastReceiver queueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null adapter or service throws here and is swallowed, leaving the list as it was.
            try {
                adapter.setPlayingPosition(playbackService.getQueuePosition());
                // A payload rebinds the rows in their holders, so a drag under way goes on.
                adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "position");
            } catch (Exception e) {
            }
        }
    };

    /**
     * Same update as queueReceiver, run when the playing position changes.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                adapter.setPlayingPosition(playbackService.getQueuePosition());
                adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "position");
            } catch (Exception e) {
            }
        }
    };

    /**
     * The owner must call this when the view is discarded, since nothing else in this class undoes
     * the registrations from initViews. Errors are ignored.
     */
    public void unregisterReceivers() {
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(playReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pauseReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(queueReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Clears items and refills them from the service queue, then attaches the adapter and scrolls
     * to the playing row. The adapter must already exist, which setupList ensures by creating it
     * before calling this.
     */
    public void loadPlayingList() {
        try {
            items.clear();
            int pos = 0;
            try {
                if (playbackService != null && playbackService.getQueue() != null) {

                    // Each queued id is matched by a linear scan of the sorted library list, so
                    // the cost grows with queue length times library size. An id with no match
                    // adds no row.
                    for (long id : playbackService.getQueue()) {
                        for (int j = 0; j < DataHolderNew.listMusicAllSorted.size(); j++) {
                            if (DataHolderNew.listMusicAllSorted.get(j).getId() == id) {
                                items.add(new AudioAd(DataHolderNew.listMusicAllSorted.get(j), false));
                                break;
                            }
                        }
                    }
                    // pos stays 0 when there is no service or its queue is null, or when an
                    // exception escapes the loop before this line.
                    pos = playbackService.getQueuePosition();
                    if (playbackService.isPlaying()) {
                        adapter.setRunning(true);
                    } else
                        adapter.setRunning(false);
                }
            } catch (Exception e) {
                Logger.error("error gen current list audioData: " + e.getMessage());
            }
            updateTitle();
            adapter.setPlayingPosition(pos);
            // Setting the adapter again makes the RecyclerView bind every row afresh.
            recyclerView.setAdapter(adapter);
            recyclerView.scrollToPosition(pos);
        } catch (Exception e) {
        }
    }
}
