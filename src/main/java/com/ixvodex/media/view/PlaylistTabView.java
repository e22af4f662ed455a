/*
 * Shows the user's playlists, including three fixed entries with ids -1, -2 and -3, and sends taps
 * to the matching screen. The playlists list is shared with PlaylistAdapter2 and is changed in
 * place by the popup menu, the add/rename dialog and reloadPlaylists, each followed by a notify.
 * Creating and renaming go through showPlaylistDialog, which writes through the favorite DAO and,
 * from its OK button, reports the id to the TrackIdListener. The shuffle button queues a random
 * song from a random playlist and saves it as the last played item.
 */
package com.ixvodex.media.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PlaylistAdapter2;
import app.adapter.PlaylistListener2;
import app.concurrent.ImageUtils;
import app.concurrent.SpacingDecoration;
import app.dialog.PopupMenus;
import app.home.HomeFragment;

import app.util.Logger;

import com.ixvodex.media.activity.AlbumActivity;
import com.ixvodex.media.activity.ArtistActivity;
import com.ixvodex.media.activity.FolderActivity;
import com.ixvodex.media.activity.ListMusicActivity;
import com.ixvodex.media.app.App;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.model.AppSettings;
import com.ixvodex.media.setting.model.Playlist;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.ArrayList;
import java.util.Random;

public class PlaylistTabView extends BaseListView {
    /**
     * Filled in initView and then edited in place, so the adapter keeps the same reference.
     */
    private ArrayList<Playlist> playlists = new ArrayList<>();
    private PlaylistAdapter2 adapter;
    private RecyclerView recyclerView;
    private App app;
    private ImageView addButton;
    /**
     * Told which playlist id was chosen or created. It may be null, so each use is checked first.
     */
    private TrackIdListener playlistListener;

    private HomeFragment touchListener;
    private ImageView shuffleButton;

    public PlaylistTabView(Context context, final TrackIdListener playlistListener, HomeFragment touchListener) {
        super(context);
        this.playlistListener = playlistListener;
        this.touchListener = touchListener;
        initView();

    }


    private void initView() {
        app = (App) getContext().getApplicationContext();
        contentView = LinearLayout.inflate(getContext(), R.layout.list_playlist_home, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
        addView(contentView, params);
        shuffleButton = contentView.findViewById(R.id.list_playlist_home_ivShuffle);
        recyclerView = contentView.findViewById(R.id.list_playlist_home_rcView);
        addButton = contentView.findViewById(R.id.list_playlist_home_ivAdd);

        // Loads with a null DAO, unlike reloadPlaylists, which passes the favorite DAO.
        playlists.addAll(Playlist.loadPlaylists(null, getContext()));

        adapter = new PlaylistAdapter2(getContext(), playlists, new PlaylistListener2() {
            @Override
            public void onPlaylistClick(Playlist playlist) {
                if (playlist != null) {
                    // ids -1, -2 and -3 are the favorite artists, albums and folders
                    if (playlist.getId() == -1L) {
                        Intent intent = new Intent(getContext(), ArtistActivity.class);
                        intent.putExtra("favoritePlaylist", true);
                        try {
                            // If showPopupAd returns true, the method returns without starting the
                            // activity. If it returns false or throws, the activity is started
                            // directly. Each branch below follows the same pattern.
                            if (getMyActivity().showPopupAd(intent, true)) {
                                return;
                            }
                        } catch (Exception e) {
                        }
                        getContext().startActivity(intent);

                    } else if (playlist.getId() == -2L) {
                        Intent intent = new Intent(getContext(), AlbumActivity.class);
                        intent.putExtra("favoritePlaylist", true);
                        try {
                            if (getMyActivity().showPopupAd(intent, true)) {
                                return;
                            }
                        } catch (Exception e) {
                        }
                        getContext().startActivity(intent);

                    } else if (playlist.getId() == -3L) {
                        Intent intent = new Intent(getContext(), FolderActivity.class);
                        intent.putExtra("favoritePlaylist", true);
                        try {
                            if (getMyActivity().showPopupAd(intent, true)) {
                                return;
                            }
                        } catch (Exception e) {
                        }
                        getContext().startActivity(intent);

                    } else {
                        // User playlists open ListMusicActivity with type 0 and the playlist id,
                        // as text, under the name extra.
                        Intent intent = new Intent(getContext(), ListMusicActivity.class);
                        intent.putExtra("type", 0);
                        intent.putExtra("name", "" + playlist.id);
                        try {
                            if (getMyActivity().showPopupAd(intent, true)) {
                                return;
                            }
                        } catch (Exception e) {
                        }
                        getContext().startActivity(intent);

                    }
                }


            }

            @Override
            public void onPlaylistMore(View view, final Playlist playlist) {
                if (playlist == null) {
                    return;
                }

                // Each menu callback acts on the captured playlist object, not on a position.
                PopupMenus.showPlaylistMenu(false, (Activity) getContext(), playlist, recyclerView, new PopupMenus.PlaylistCallback() {
                    @Override
                    public void onDeleted() {
                        // Only the local list is edited here; this callback makes no DAO call.
                        playlists.remove(playlist);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onPlaylistRenamed() {
                        // Reopens the dialog in edit mode with the current name filled in.
                        showPlaylistDialog(playlist, playlist.name);
                    }

                    @Override
                    public void onSongAdded(long id) {
                        if (playlistListener != null) {
                            // Forwards the playlist's own id; the song id passed in is not used.
                            playlistListener.onPlaylistSelected(playlist.id);
                        }

                    }
                });
            }

        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SpacingDecoration(getContext()));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Resets the inherited currentIndex to 0 once the list is set up.
        currentIndex = 0;

        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null playlist and an empty name put the dialog in create mode.
                showPlaylistDialog(null, "");
            }
        });

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchListener != null) {
                    return touchListener.handleTouch(event);
                }
                return false;
            }
        });
        shuffleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole shuffle is skipped whenever ImageUtils.canRunEverySecond() returns
                // false.
                if (ImageUtils.canRunEverySecond()) {
                    try {
                        AppSettings mPreferences = AppSettings.getInstance(app.database.getSettingDao());
                        MediaPlaybackService musicPlayer = PlayerManager.ServiceHolder.getService();
                        // Works on a copy of playlists, so the random indexes below stay within
                        // the size read here.
                        ArrayList<Playlist> finalPlaylist = new ArrayList<>();

                        for (Playlist playlist : playlists) {
                            finalPlaylist.add(playlist);
                        }

                        if (finalPlaylist.size() > 0) {
                            Random random1 = new Random();
                            // Example: with 3 playlists, folderPosition is 0, 1 or 2. If that
                            // playlist holds 5 songs, songPosition is 0 to 4 and the queue starts
                            // there. A playlist with no songs makes nextInt(0) throw, and the
                            // empty catch ends the tap with nothing played.
                            int folderPosition = random1.nextInt(finalPlaylist.size());

                            Random random2 = new Random();
                            int songPosition = random2.nextInt(finalPlaylist.get(folderPosition).getSongIds().length);

                            musicPlayer.openQueue(finalPlaylist.get(folderPosition).getSongIds(), songPosition);

                            // Shuffle records folder id 0 and stores the playlist's id as the
                            // folder path, alongside the picked song id.
                            mPreferences.setLastFolderId(0L);
                            mPreferences.setFolderPath("" + finalPlaylist.get(folderPosition).getId());
                            mPreferences.setLastAudioId(finalPlaylist.get(folderPosition).getSongIds()[songPosition]);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    private void showPlaylistDialog(final Playlist playlist, String oldName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Back presses and taps outside can't close the dialog; only Cancel, Done or OK do.
        builder.setCancelable(false);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.view_dialog_add, null);
        builder.setView(dialogLayout);
        final EditText editText = dialogLayout.findViewById(R.id.view_dialog_add_et);
        editText.setText(oldName);
        TextView title = dialogLayout.findViewById(R.id.view_dialog_add_tvTitle);
        // The title depends on oldName, not on playlist, so renaming a playlist whose name is
        // empty still shows the add title.
        if (oldName.equals("")) {
            title.setText(getContext().getString(R.string.play_list_add_local));
        } else {
            title.setText(getContext().getString(R.string.play_list_edit_local));
        }
        TextView yesButton = dialogLayout.findViewById(R.id.view_dialog_add_tvOk);
        yesButton.setText(getContext().getString(R.string.play_list_add_local_ok));
        final AlertDialog dialog = builder.create();
        dialog.show();

        // Cancel only hides the keyboard and closes the dialog, saving nothing.
        dialogLayout.findViewById(R.id.view_dialog_add_tvCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        // Done and OK run the same save logic, but only OK also notifies playlistListener.
        dialogLayout.findViewById(R.id.view_dialog_add_tvDone).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input shows a toast and keeps the dialog open.
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    Toast.makeText(getContext(), getContext().getString(R.string.play_list_add_et_null), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (playlist == null) {
                    Playlist newPlaylist = new Playlist();
                    newPlaylist.name = editText.getText().toString();
                    // Inserts first to get the database id, then attaches the DAO. The new object
                    // is appended to the list returned by Playlist.loadPlaylists(null, ...) and
                    // also to this view's list.
                    newPlaylist.id = app.database.getFavoriteDao().insertAndGetId(newPlaylist);

                    ((Logger) null).debug("add playlist ---------- " + newPlaylist.id);
                    newPlaylist.dao = app.database.getFavoriteDao();

                    Playlist.loadPlaylists(null, getContext()).add(newPlaylist);

                    playlists.add(newPlaylist);
                } else {
                    // A rename goes through setName and persist on the existing object, which the
                    // adapter already holds, so a notify is enough to redraw it.
                    playlist.setName(editText.getText().toString());
                    playlist.persist();
                }
                adapter.notifyDataSetChanged();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        dialogLayout.findViewById(R.id.view_dialog_add_tvOk).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    Toast.makeText(getContext(), getContext().getString(R.string.play_list_add_et_null), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Holds the new row's id in create mode or the edited playlist's id in edit mode;
                // this is the value the listener receives.
                long idAdded;
                if (playlist == null) {
                    Playlist newPlaylist = new Playlist();
                    newPlaylist.name = editText.getText().toString();
                    newPlaylist.id = app.database.getFavoriteDao().insertAndGetId(newPlaylist);

                    newPlaylist.dao = app.database.getFavoriteDao();
                    Playlist.loadPlaylists(null, getContext()).add(newPlaylist);
                    playlists.add(newPlaylist);
                    idAdded = newPlaylist.id;
                } else {
                    playlist.setName(editText.getText().toString());
                    playlist.persist();
                    idAdded = playlist.id;
                }

                adapter.notifyDataSetChanged();
                if (playlistListener != null) {
                    playlistListener.onPlaylistSelected(idAdded);
                }
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        // Focuses the field and forces the keyboard open as soon as the dialog shows.
        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void reloadPlaylists() {
        // Replaces the contents in place using the favorite DAO. Any exception is swallowed,
        // leaving whatever the list held at that point.
        try {
            playlists.clear();
            playlists.addAll(Playlist.loadPlaylists(app.database.getFavoriteDao(), getContext()));
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

}
