/*
 * Drives the queue page of the player screen against a real playback service holding a three-song
 * queue. Each test starts from the queue 3, 1, 2 with song 1 current, acts on the page's list or
 * action bar as a user would, and then checks the service's queue and current song, the rows
 * shown, and, when saving, the new playlist and its stored row.
 */
package com.ixvodex.media.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.PlayerFixture;
import com.ixvodex.media.activity.PlayerActivity;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.setting.model.Playlist;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The queue page of the player screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayingListViewTest {
    private PlayerFixture player;
    private MediaPlaybackService service;
    private PlayerActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        player = new PlayerFixture(3);
        service = player.service;
        // Queue ids 3, 1, 2 at position 1, so song 1 is the current one and shows as row 1.
        service.openQueue(new long[]{3, 1, 2}, 1);
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        player.idle(500);
        list = activity.findViewById(R.id.activity_playing_list_rcView);
    }

    @After
    public void tearDown() throws Exception {
        player.destroy();
    }

    /**
     * Reads the name of the row at position from its view holder; the row must be laid out, or
     * findViewHolderForAdapterPosition gives null.
     */
    private String rowName(int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.activity_playing_list_item_tvName)).getText().toString();
    }

    @Test
    public void draggingARowMovesTheSongInTheServiceQueue() {
        service.pause();
        // Moving row 0 (song 3) to the end turns 3, 1, 2 into 1, 2, 3; song 1 moves from index 1
        // to 0 but stays current, so the position is 0 and the audio id is still 1.
        player.drag(list, 0, 2);
        assertArrayEquals(new long[]{1, 2, 3}, service.getQueue());
        assertEquals(0, service.getQueuePosition());
        assertEquals("Song 3", rowName(2));
        assertEquals(1, service.getAudioId());
    }

    @Test
    public void removingThePlayingRowPlaysTheNext() {
        // Row 1 holds song 1, the current one; its select box marks it, then Delete removes it.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.activity_playing_list_item_ivSelect).performClick();
        activity.findViewById(R.id.activity_playing_list_actionbar_tvDelete).performClick();
        player.idle(100);
        // Removing 1 from 3, 1, 2 leaves 3, 2, and the song that followed the removed one, 2,
        // becomes current and keeps playing.
        assertArrayEquals(new long[]{3, 2}, service.getQueue());
        assertEquals(2, service.getAudioId());
        assertTrue(service.isPlaying());
    }

    @Test
    public void savingTheQueueMakesAPlaylistThePlaylistTabLists() throws Exception {
        // The tab is built before saving, so reloadPlaylists below is what brings the new playlist
        // in.
        PlaylistTabView tab = new PlaylistTabView(activity, null, null);
        activity.findViewById(R.id.activity_playing_list_actionbar_tvPlaylist).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.view_dialog_add_et)).setText("Road");
        dialog.findViewById(R.id.view_dialog_add_tvOk).performClick();

        // As the home screen does on its return.
        tab.reloadPlaylists();
        // Measuring and laying out at 480 by 800 makes the list create its row views, which
        // getChildCount below walks.
        tab.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        tab.layout(0, 0, 480, 800);
        RecyclerView rows = tab.findViewById(R.id.list_playlist_home_rcView);
        String shown = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.row_normal_item_tvTitle)).getText().toString().equals("Road"))
                shown = ((TextView) row.findViewById(R.id.row_normal_item_tvDes)).getText().toString();
        }
        assertEquals("3 " + activity.getString(R.string.items), shown);

        // The saved playlist is the last one loaded; its songs keep the queue order 3, 1, 2.
        Playlist saved = Playlist.loadPlaylists(null, activity).get(Playlist.loadPlaylists(null, activity).size() - 1);
        List<String> songs = new ArrayList<>();
        for (AudioData song : saved.getSongs()) songs.add(song.getDisplayName());
        assertEquals(List.of("Song 3", "Song 1", "Song 2"), songs);
        // The database row may be written after the click returns, so the test waits for its song
        // ids, joined by ¥¥ in queue order, before checking them.
        player.await(() -> activity.app.database.getFavoriteDao().getById(saved.id)[0].songIds.equals("3¥¥1¥¥2"));
        assertEquals("3¥¥1¥¥2", activity.app.database.getFavoriteDao().getById(saved.id)[0].songIds);
    }
}
