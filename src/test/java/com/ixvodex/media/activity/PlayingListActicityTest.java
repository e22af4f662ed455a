/*
 * Robolectric tests of the playing list: a four-track PlayerFixture backs a playback service whose
 * queue is opened as ids 4, 3, 2, 1 at position 2, so id 2 is current. Only then is the activity
 * built and the looper idled, so the list already shows that queue when a test acts on its rows.
 * Each test drags or selects rows and then reads the queue, the position and the current id back
 * from the service.
 */
package com.ixvodex.media.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.PlayerFixture;
import com.ixvodex.media.service.MediaPlaybackService;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The playing list that drive mode opens. */
@RunWith(RobolectricTestRunner.class)
public class PlayingListActicityTest {
    private PlayerFixture player;
    private MediaPlaybackService service;
    private PlayingListActicity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        player = new PlayerFixture(4);
        service = player.service;
        service.openQueue(new long[]{4, 3, 2, 1}, 2);
        activity = Robolectric.buildActivity(PlayingListActicity.class).setup().get();
        player.idle(500);
        list = activity.findViewById(R.id.activity_playing_list_rcView);
    }

    @After
    public void tearDown() throws Exception {
        player.destroy();
    }

    private void select(int position) {
        // A row is clicked through its select icon and not the row itself; the 50 ms idle lets the
        // click's posted work finish before the next selection.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.activity_playing_list_item_ivSelect).performClick();
        player.idle(50);
    }

    @Test
    public void draggingTheCurrentRowUpMovesItInTheQueue() {
        service.pause();
        // Moving row 2 to row 0 turns 4, 3, 2, 1 into 2, 4, 3, 1, and the playing id 2 moves with
        // its row to position 0.
        player.drag(list, 2, 0);
        assertArrayEquals(new long[]{2, 4, 3, 1}, service.getQueue());
        assertEquals(0, service.getQueuePosition());
        assertEquals(2, service.getAudioId());
    }

    @Test
    public void removingThePlayingRowWithAnEarlierOnePlaysTheNext() {
        select(0);
        select(2);
        activity.findViewById(R.id.activity_playing_list_actionbar_tvDelete).performClick();
        player.idle(100);
        // Rows 0 (id 4) and 2 (id 2, the one playing) go, leaving 3, 1. The next track after 2 was
        // id 1, which now sits at position 1, not 2, because an earlier row went too; playback
        // goes on with it.
        assertArrayEquals(new long[]{3, 1}, service.getQueue());
        assertEquals(1, service.getAudioId());
        assertEquals(1, service.getQueuePosition());
        assertTrue(service.isPlaying());
    }
}
