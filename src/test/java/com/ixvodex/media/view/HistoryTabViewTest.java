/*
 * Plays two songs from the song list and follows them through the history tab of the home screen,
 * which HomeScreen builds over a folder of two WAV files. Tapping a history row plays that song
 * again. The row's menu deletes one entry, or, once an AlertDialog is confirmed, all of them. Each
 * step is checked both in the list and in the history rows of the database.
 */
package com.ixvodex.media.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.HomeScreen;
import com.ixvodex.media.Host;
import com.ixvodex.media.TestMedia;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HistoryTabViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HomeScreen screen;

    @Before
    public void setUp() throws Exception {
        TestMedia.writeWav(new File(folder.getRoot(), "a.wav"), 30, "Alpha", "Artist A", "Album X");
        TestMedia.writeWav(new File(folder.getRoot(), "b.wav"), 30, "Bravo", "Artist B", "Album Y");
        screen = new HomeScreen(folder.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        HomeScreen.settle();
        Host.shutDown();
    }

    private <T extends View> T tab(Class<T> type) {
        return HomeScreen.find(screen.home.getWindow().getDecorView(), type);
    }

    /**
     * Opens the row's more menu and returns the content of the popup window it shows.
     */
    private View menu(RecyclerView history, String song) {
        HomeScreen.row(history, song).findViewById(R.id.row_normal_item_ivMore).performClick();
        return shadowOf(screen.app).getLatestPopupWindow().getContentView();
    }

    @Test
    public void playedSongsShowInHistoryUntilDeleted() {
        RecyclerView songs = tab(SongListView.class).findViewById(R.id.list_home_srl_rcView);
        HomeScreen.row(songs, "Alpha").performClick();
        HomeScreen.settle();
        HomeScreen.row(songs, "Bravo").performClick();
        HomeScreen.settle();

        // The history tab, open all along, lists them.
        RecyclerView history = tab(HistoryTabView.class).findViewById(R.id.view_history_tab_home_rcView);
        HomeScreen.row(history, "Alpha").performClick();
        HomeScreen.settle();
        // The service's current audio id maps back through listMusicById to the tapped song.
        assertEquals("Alpha", DataHolderNew.listMusicById.get(PlayerManager.instance.getService().getAudioId()).getDisplayName());

        menu(history, "Alpha").findViewById(R.id.view_popup_window_history_delete).performClick();
        // Deleting removes the row at once and leaves one history row in the database.
        assertNull(HomeScreen.row(history, "Alpha"));
        assertNotNull(HomeScreen.row(history, "Bravo"));
        assertEquals(1, screen.app.database.getHistoryDao().getAll().length);

        menu(history, "Bravo").findViewById(R.id.view_popup_window_history_delete_all).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delete-all only asks first; after the dialog's positive button, the list, the stored
        // history and the tab's no-data view are checked once the screen has settled.
        HomeScreen.settle();
        assertEquals(0, history.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, tab(HistoryTabView.class).findViewById(R.id.view_history_tab_home_tvNoData).getVisibility());
        assertEquals(0, screen.app.database.getHistoryDao().getAll().length);
    }
}
