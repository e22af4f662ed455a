/*
 * Shows the playback service's current queue as a list the user can reorder, play from, delete
 * from or save as a new playlist, plus play/pause, next, previous, shuffle and repeat controls.
 * onCreate builds `items` by matching the service's queue ids against
 * DataHolderNew.listMusicAllSorted, then wires each listener so that `items`, the adapter and the
 * service queue are changed together. Four local broadcast receivers, registered in onStart and
 * removed in onStop, keep the play icon, the adapter's running flag and its highlighted position
 * current while the screen is visible. The action bar switches between a normal mode and a
 * selection mode depending on whether any row is selected.
 */
package com.ixvodex.media.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Logger;
import app.theme.WallpaperActivity;
import app.adapter.PlayingListAdapter;
import app.adapter.PlayingListListener;
import app.playlist.AudioAd;
import app.concurrent.ImageUtils;
import app.concurrent.ItemMoveCallback;

import com.alnolor.base.model.BaseTypeface;
import com.alnolor.base.view.TextViewExt;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.model.AppSettings;
import com.ixvodex.media.setting.model.Playlist;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.ArrayList;

public class PlayingListActicity extends WallpaperActivity {
    /**
     * Holds this activity so the anonymous listeners below can pass it as a Context, where `this`
     * would mean the listener itself.
     */
    private Context context = this;
    private TextView titleView;
    private RecyclerView recyclerView;
    private ImageView playButton, nextButton, prevButton, menuLeftButton;
    private TextView deleteText;
    private TextViewExt addPlaylistText;
    private ImageView shuffleButton, repeatButton;
    private ItemTouchHelper itemTouchHelper;
    private PlayingListAdapter playlistAdapter;

    private MediaPlaybackService playbackService = null;
    private App app;
    private AppSettings settings;

    /**
     * Rows for the list, one per queue id found in the library, in queue order; passed to the
     * adapter at creation and edited in place by the selection, delete and save handlers.
     */
    private ArrayList<AudioAd> items = new ArrayList<>();

    /**
     * Registered in onStart for the service's playing action, so it shows the pause icon while
     * playback runs and marks the adapter as running.
     */
    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playButton != null)
                playButton.setImageResource(R.drawable.ext_ic_media_pause);
            if (playlistAdapter != null){
                playlistAdapter.setRunning(true);
                playlistAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Registered for the service's paused action: shows the play icon and marks the adapter as not
     * running.
     */
    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playButton != null)
                playButton.setImageResource(R.drawable.ext_ic_media_play);
            if (playlistAdapter != null){
                playlistAdapter.setRunning(false);
                playlistAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Registered for the position-changed action; reads the current index from the service. A null
     * service or adapter throws inside the try and the broadcast is ignored.
     */
    private BroadcastReceiver positionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                playlistAdapter.setPlayingPosition(playbackService.getQueuePosition());
                // A payload rebinds the rows in their holders, so a drag under way goes on.
                playlistAdapter.notifyItemRangeChanged(0, playlistAdapter.getItemCount(), "position");
            } catch (Exception e) {
            }
        }
    };
    /**
     * Registered for the queue-changed action and handled like positionReceiver: only the
     * highlighted position is refreshed, while `items` is built once in onCreate.
     */
    private BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                playlistAdapter.setPlayingPosition(playbackService.getQueuePosition());
                playlistAdapter.notifyItemRangeChanged(0, playlistAdapter.getItemCount(), "position");
            } catch (Exception e) {
            }
        }
    };

    /**
     * The title string holds the placeholder "xxxxxx", replaced by the row count; with 12 rows the
     * count shows as 12.
     */
    private void updateTitle() {
        titleView.setText(getString(R.string.playing_list_title).replace("xxxxxx", "" + items.size()));
    }

    /**
     * Returns to normal mode: the left button closes the screen again, the title shows the count,
     * delete is hidden and the playlist button shown.
     */
    private void showNormalActionBar() {
        menuLeftButton.setImageResource(R.drawable.ic_close_white_48dp);
        menuLeftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        updateTitle();
        deleteText.setVisibility(View.GONE);
        addPlaylistText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If reading settings fails, `settings` stays null and the whole shuffle/repeat block
        // further down is skipped.
        app = (App) getApplication();
        try {
            settings = AppSettings.getInstance(app.database.getSettingDao());
        } catch (Exception e) {
            Logger.debug("error get setting: " + e.getMessage());
        }

        setContentView(R.layout.activity_playing_list);

        this.titleView = (TextView) findViewById(R.id.activity_playing_list_actionbar_tvTitle);
        this.titleView.setTypeface(BaseTypeface.getInstance().getMedium());
        this.recyclerView = (RecyclerView) findViewById(R.id.activity_playing_list_rcView);

        this.playButton = (ImageView) findViewById(R.id.activity_playing_list_controller_ivPlay);
        this.nextButton = (ImageView) findViewById(R.id.activity_playing_list_controller_ivNext);
        this.prevButton = (ImageView) findViewById(R.id.activity_playing_list_controller_ivPrev);

        this.menuLeftButton = (ImageView) findViewById(R.id.activity_playing_list_actionbar_ivMenuLeft);
        this.deleteText = (TextView) findViewById(R.id.activity_playing_list_actionbar_tvDelete);
        this.addPlaylistText = (TextViewExt) findViewById(R.id.activity_playing_list_actionbar_tvPlaylist);
        this.shuffleButton = (ImageView) findViewById(R.id.activity_playing_list_controller_ivShuffle);
        this.repeatButton = (ImageView) findViewById(R.id.activity_playing_list_controller_ivRepeat);

        menuLeftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The service is read once here and may be null; then the queue stays empty and most
        // control calls throw inside their try blocks and do nothing.
        playbackService = PlayerManager.ServiceHolder.getService();

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        // A tapped row's position goes straight to playAt, so it starts the right song only while
        // rows and queue indexes line up.
        playlistAdapter = new PlayingListAdapter(context, items, new PlayingListListener() {
            @Override
            public void onItemClick(final int position) {
                try {
                    playbackService.playAt(position);
                    playlistAdapter.setPlayingPosition(position);
                    playlistAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Logger.debug("error set new currentPosition: " + e.getMessage());
                }

            }

            @Override
            public void onStartDrag(RecyclerView.ViewHolder holder) {
                // Uses itemTouchHelper, which is created after the adapter, near the end of
                // onCreate.
                itemTouchHelper.startDrag(holder);
            }

            @Override
            public void onSelectClick(int position) {
                // Toggles one row, then scans for any selected row to pick the action bar mode.
                // Selecting row 3 enters selection mode; unselecting it when no other row is
                // selected goes back through showNormalActionBar.
                items.get(position).setSelected(!items.get(position).isSelected());
                playlistAdapter.notifyDataSetChanged();
                boolean isContainSelected = false;
                for (AudioAd item : items) {
                    if (item.isSelected()) {
                        isContainSelected = true;
                        break;
                    }
                }
                if (isContainSelected) {
                    menuLeftButton.setImageResource(R.drawable.playing_list_ic_unselected);
                    // In selection mode the left button selects every row; since a row stays
                    // selected, the mode does not change.
                    menuLeftButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            for (AudioAd item : items) {
                                item.setSelected(true);
                            }
                            playlistAdapter.notifyDataSetChanged();
                        }
                    });
                    titleView.setText(getString(R.string.playing_list_unchecked));
                    // Tapping the title clears every selection and restores the normal bar.
                    titleView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            for (AudioAd item : items) {
                                item.setSelected(false);
                            }
                            playlistAdapter.notifyDataSetChanged();
                            showNormalActionBar();
                        }
                    });
                    deleteText.setVisibility(View.VISIBLE);
                    addPlaylistText.setVisibility(View.GONE);
                } else
                    showNormalActionBar();
            }
        });
        // Queue index to highlight and scroll to; stays 0 when there is no service or building the
        // list fails.
        int defaultSession = 0;
        try {
            // Each queue id is matched by a linear scan of the whole library, so this costs queue
            // length times library size. Ids not found are dropped and repeated ids give repeated
            // rows. Position-based service calls such as moveQueueItem line up with these rows only
            // when every id is found.
            if (playbackService != null && playbackService.getQueue() != null) {
                for (long path : playbackService.getQueue()) {
                    for (AudioData song : DataHolderNew.listMusicAllSorted) {
                        if (song.getId() == path) {
                            items.add(new AudioAd(song, false));
                            break;
                        }
                    }
                }
                defaultSession = playbackService.getQueuePosition();
                // The initial icon comes from isPlaying because the receivers only report later
                // changes.
                if (playbackService.isPlaying()) {
                    playButton.setImageResource(R.drawable.ext_ic_media_pause);
                    playlistAdapter.setRunning(true);
                } else {
                    playButton.setImageResource(R.drawable.ext_ic_media_play);
                    playlistAdapter.setRunning(false);
                }
            }
        } catch (Exception e) {
            Logger.debug("error gen current list audioData: " + e.getMessage());
        }
        // Title, highlight and adapter are set after `items` is filled, so the first layout
        // already shows the whole queue and the scroll lands on the playing row.
        updateTitle();
        playlistAdapter.setPlayingPosition(defaultSession);
        recyclerView.setAdapter(playlistAdapter);
        recyclerView.scrollToPosition(defaultSession);

        // Each drag step moves the service queue item first, then reads the service's resulting
        // queue position, since the playing index can shift when rows around it move, and only
        // then moves the adapter row.
        ItemMoveCallback itemMoveCallback = new ItemMoveCallback(new ItemMoveCallback.ItemMoveListener() {
            @Override
            public void onItemMove(final int fromPosition, final int toPosition) {
                try {
                    playbackService.moveQueueItem(fromPosition, toPosition);
                    playlistAdapter.setPlayingPosition(playbackService.getQueuePosition());
                    playlistAdapter.move(fromPosition, toPosition);
                } catch (Exception e) {
                    Logger.debug("error move item: " + e.getMessage());
                }
            }

            // Swiping has no effect.
            @Override
            public void onItemSwipe(int position) {

            }
        });
        deleteText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // id of the song playing now, to find its position in the shortened queue
                    final long id = items.get(playbackService.getQueuePosition()).getAudio().getId();
                    // `next` starts at the playing index and drops by one for each selected row
                    // removed before it. With [A,B,C,D,E], C playing at 2 and B and C selected,
                    // B's removal makes next 1 and C's leaves it, giving [A,D,E] with next 1
                    // pointing at D, the song after C.
                    int next = playbackService.getQueuePosition();
                    int i = 0;
                    while (i < items.size()) {
                        if (items.get(i).isSelected()) {
                            // `i` is not advanced after a removal, so the row that shifted into
                            // `i` is checked next.
                            items.remove(i);
                            if (i < next) next--;
                            continue;
                        }
                        i++;
                    }
                    // The queue is rebuilt from the remaining ids. selectId is where the current
                    // song now sits, the last match if it occurs twice, else the song after it.
                    if (items.size() > 0) {
                        long[] arr = new long[items.size()];
                        // If the removed playing row was last, `next` equals the new size and
                        // falls back to 0: with [A,B,C], C playing and selected, the list becomes
                        // [A,B] and play position 0.
                        int selectId = next < items.size() ? next : 0;
                        for (int j = 0; j < items.size(); j++) {
                            arr[j] = items.get(j).getAudio().getId();
                            if (arr[j] == id) {
                                selectId = j;
                            }
                        }
                        playlistAdapter.setPlayingPosition(selectId);
                        playbackService.enqueue(arr, selectId);
                    } else {
                        // When every row is deleted, `items` and the list stay empty while the
                        // service gets a one-song queue holding the song that was playing.
                        long[] arr = new long[1];
                        arr[0] = id;
                        playbackService.enqueue(arr, 0);
                    }
                    // The list refreshes and the normal bar returns even when the delete threw
                    // part way.
                    playlistAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Logger.debug("error delete playinglist "+e.getMessage());
                }
                showNormalActionBar();
            }
        });
        itemTouchHelper = new ItemTouchHelper(itemMoveCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Only calls the service; the icon changes when the playing or paused broadcast arrives.
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (playbackService != null) {
                        if (playbackService.isPlaying()) {
                            playbackService.pause();
                        } else {
                            playbackService.play();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap runs only when ImageUtils.canRunEverySecond() returns true; otherwise it
                // is ignored.
                if (ImageUtils.canRunEverySecond()) {
                    try {
                        playbackService.next();
                    } catch (Exception e) {
                    }
                }
            }
        });
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ImageUtils.canRunEverySecond()) {
                    try {
                        playbackService.prev();
                    } catch (Exception e) {
                    }
                }
            }
        });

        if (settings != null) {
            // shuffleMode 0 shows shuffle off, and 1 or 2 show it on. Any other value leaves the icon
            // from the layout.
            switch (settings.shuffleMode) {
                case 0:
                    shuffleButton.setImageResource(R.drawable.ext_ic_mp_shuffle_off_btn);
                    break;
                case 1:
                case 2:
                    shuffleButton.setImageResource(R.drawable.ext_ic_mp_shuffle_on_btn);
                    break;
            }
            shuffleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles between 0 and 1: 0 goes to 1, and 1 or 2 go to 0. The setting is
                    // saved before the service call, so it changes even if the service call fails;
                    // any other value changes nothing, yet widgets are still updated.
                    switch (settings.shuffleMode) {
                        case 0:
                            shuffleButton.setImageResource(R.drawable.ext_ic_mp_shuffle_on_btn);
                            settings.setShuffleMode(1);
                            Toast.makeText(context, getString(R.string.player_toast_shuffle_all), Toast.LENGTH_SHORT).show();
                            try {
                                playbackService.setShuffleMode(1);
                            } catch (Exception e) {
                            }
                            break;
                        case 1:
                        case 2:
                            shuffleButton.setImageResource(R.drawable.ext_ic_mp_shuffle_off_btn);
                            settings.setShuffleMode(0);
                            Toast.makeText(context, getString(R.string.player_toast_shuffle_none), Toast.LENGTH_SHORT).show();
                            try {
                                playbackService.setShuffleMode(0);
                            } catch (Exception e) {
                            }
                            break;
                    }
                    app.updateWidgets();
                }
            });

            // Repeat modes are 0 off, 1 once and 2 all; the icon is taken from the saved mode.
            switch (settings.repeatMode) {
                case 2:
                    repeatButton.setImageResource(R.drawable.ext_ic_mp_repeat_all_btn_white);
                    break;
                case 1:
                    repeatButton.setImageResource(R.drawable.ext_ic_mp_repeat_once_btn_white);
                    break;
                case 0:
                    repeatButton.setImageResource(R.drawable.ext_ic_mp_repeat_off_btn_white);
                    break;
            }
            repeatButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap cycles 0 to 1 to 2 and back to 0, saving the setting before telling
                    // the service.
                    switch (settings.repeatMode) {
                        case 0:
                            repeatButton.setImageResource(R.drawable.ext_ic_mp_repeat_once_btn_white);
                            Toast.makeText(context, getString(R.string.player_toast_repeat_one), Toast.LENGTH_SHORT).show();
                            settings.setRepeatMode(1);
                            try {
                                playbackService.setRepeatMode(1);
                            } catch (Exception e) {
                            }
                            break;
                        case 1:
                            repeatButton.setImageResource(R.drawable.ext_ic_mp_repeat_all_btn_white);
                            Toast.makeText(context, getString(R.string.player_toast_repeat_all), Toast.LENGTH_SHORT).show();
                            settings.setRepeatMode(2);
                            try {
                                playbackService.setRepeatMode(2);
                            } catch (Exception e) {
                            }
                            break;
                        case 2:
                            repeatButton.setImageResource(R.drawable.ext_ic_mp_repeat_off_btn_white);
                            Toast.makeText(context, getString(R.string.player_toast_repeat_none), Toast.LENGTH_SHORT).show();
                            settings.setRepeatMode(0);
                            try {
                                playbackService.setRepeatMode(0);
                            } catch (Exception e) {
                            }
                            break;
                    }
                }
            });
        }

        // The left button starts as the close icon wired at the top of onCreate.
        menuLeftButton.setImageResource(R.drawable.ic_close_white_48dp);

        addPlaylistText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Not cancelable, so only the cancel and OK views close the dialog.
                builder.setCancelable(false);
                LayoutInflater inflater = getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.view_dialog_add, null);
                builder.setView(dialogLayout);
                final EditText editText = (EditText) dialogLayout.findViewById(R.id.view_dialog_add_et);
                TextView cancelView = (TextView) dialogLayout.findViewById(R.id.view_dialog_add_tvCancel);
                TextView okView = (TextView) dialogLayout.findViewById(R.id.view_dialog_add_tvOk);
                TextView doneView = (TextView) dialogLayout.findViewById(R.id.view_dialog_add_tvDone);

                // The layout's third button is blanked and OK is relabeled with the done string.
                doneView.setText("");
                okView.setText(getString(R.string.done));

                final AlertDialog dialog = builder.create();
                dialog.show();
                cancelView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        dialog.dismiss();
                    }
                });
                okView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty name keeps the dialog open and only shows a toast.
                        if (TextUtils.isEmpty(editText.getText().toString())) {
                            Toast.makeText(context, getString(R.string.play_list_add_et_null), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Playlist playlist = new Playlist();
                        playlist.setName(editText.getText().toString());
                        // The insert returns the new row id, stored on the playlist before it is
                        // appended to the loaded playlist list and given its songs; the dao is
                        // assigned inside the loadPlaylists call.
                        playlist.id = app.database.getFavoriteDao().insertAndGetId(playlist);
                        Playlist.loadPlaylists(playlist.dao = app.database.getFavoriteDao(), context).add(playlist);

                        // Saves the ids of `items` as shown now, so earlier drags and deletions
                        // are reflected.
                        int size = items.size();

                        long[] arr = new long[size];

                        for (int i = 0; i < size; i++) {
                            arr[i] = items.get(i).getAudio().getId();
                        }
                        playlist.addSongs(arr);

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        dialog.dismiss();
                        Toast.makeText(context, getString(R.string.list_audio_library_popup_created_playlist) + " " + editText.getText().toString(), Toast.LENGTH_SHORT).show();
                    }
                });
                // Focuses the name field and forces the keyboard open; both dialog buttons hide it
                // again.
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Receivers live only between onStart and onStop, so changes made while the screen is
        // stopped are not replayed when it returns.
        LocalBroadcastManager.getInstance(context).registerReceiver(pauseReceiver, new IntentFilter(MediaPlaybackService.Companion.getActionPlaying()));
        LocalBroadcastManager.getInstance(context).registerReceiver(playReceiver, new IntentFilter(MediaPlaybackService.Companion.getActionPaused()));
        LocalBroadcastManager.getInstance(context).registerReceiver(positionReceiver, new IntentFilter(MediaPlaybackService.Companion.getActionPositionChanged()));
        LocalBroadcastManager.getInstance(context).registerReceiver(playlistReceiver, new IntentFilter(MediaPlaybackService.Companion.getActionQueueChanged()));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Errors while unregistering are ignored.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(pauseReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(playReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(positionReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(playlistReceiver);
        } catch (Exception e) {
        }
    }
}
