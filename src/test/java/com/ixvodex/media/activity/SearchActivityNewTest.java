/*
 * Tests of search against a library of two WAV files, Alpha and Charlie, that HomeScreen loads
 * from a temporary folder. Search is opened the way a user opens it, by the home screen's search
 * button; the started intent is then built into an activity. Text goes into the search box and
 * result rows are found by their text. settle runs after each step so that filtering and binding
 * finish before rows are read. The tests show that matches ignore case, hit any part of a name,
 * cover renamed playlists, and that recent searches outlive the search screen.
 */
package com.ixvodex.media.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.HomeScreen;
import com.ixvodex.media.Host;
import com.ixvodex.media.TestMedia;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.view.PlaylistTabView;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.adapter.RecentSearchAdapter;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityNewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HomeScreen screen;

    @Before
    public void setUp() throws Exception {
        TestMedia.writeWav(new File(folder.getRoot(), "a.wav"), 30, "Alpha", "Artist A", "Album X");
        TestMedia.writeWav(new File(folder.getRoot(), "c.wav"), 30, "Charlie", "Artist A", "Album X");
        screen = new HomeScreen(folder.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        HomeScreen.settle();
        Host.shutDown();
    }

    /** Opens search from the home screen's search button. */
    private SearchActivityNew search() {
        screen.home.findViewById(R.id.fragment_home_ivSearch).performClick();
        // The click only records the intent; Robolectric starts nothing, so the activity is built
        // from that intent here.
        SearchActivityNew search = Robolectric.buildActivity(SearchActivityNew.class,
                shadowOf(screen.app).getNextStartedActivity()).setup().get();
        HomeScreen.settle();
        return search;
    }

    private static RecyclerView type(SearchActivityNew search, String text) {
        EditText box = search.findViewById(R.id.activity_search_actionbar_etSearch);
        // The box gets focus before its text changes, as it would when the user types.
        box.requestFocus();
        box.setText(text);
        HomeScreen.settle();
        // The same list shows either results or, once the box is empty, recent searches; the
        // caller tells them apart by the adapter type.
        return search.findViewById(R.id.activity_search_rcView);
    }

    @Test
    public void partOfATitleInOtherCaseFindsTheSongAndIsKeptAsARecentSearch() {
        SearchActivityNew search = search();
        // "hARL" matches Charlie but not Alpha, which shows that matching ignores case and works
        // on part of a title.
        RecyclerView results = type(search, "hARL");
        HomeScreen.row(results, "Charlie").performClick();
        HomeScreen.settle();
        // The service reports only an audio id; the library map turns it back into the song, to
        // check that Charlie is what plays.
        assertEquals("Charlie", DataHolderNew.listMusicById.get(PlayerManager.instance.getService().getAudioId()).getDisplayName());

        // Clearing the box switches the list to recent searches, which should hold the query typed
        // before, kept as the user typed it.
        results = type(search, "");
        assertTrue(results.getAdapter() instanceof RecentSearchAdapter);
        assertNotNull(HomeScreen.row(results, "hARL"));
        search.finish();
        // Kept for the next time search opens.
        assertNotNull(HomeScreen.row(type(search(), ""), "hARL"));
    }

    @Test
    public void aPlaylistIsFoundByTheNameItWasRenamedTo() {
        PlaylistTabView tab = HomeScreen.find(screen.home.getWindow().getDecorView(), PlaylistTabView.class);
        // The add button opens a name dialog, which name fills in and confirms.
        tab.findViewById(R.id.list_playlist_home_ivAdd).performClick();
        name("Road");
        SearchActivityNew search = search();
        assertNotNull(HomeScreen.row(type(search, "ROA"), "Road"));
        search.finish();

        RecyclerView playlists = tab.findViewById(R.id.list_playlist_home_rcView);
        HomeScreen.row(playlists, "Road").findViewById(R.id.row_normal_item_ivMore).performClick();
        // The row's more button opens a popup window; its rename item brings up the same name
        // dialog.
        shadowOf(screen.app).getLatestPopupWindow().getContentView().findViewById(R.id.view_popup_window_playlist_rename).performClick();
        name("Road trip");
        assertNotNull(HomeScreen.row(type(search(), "TRIP"), "Road trip"));
    }

    private static void name(String name) {
        // Takes the latest dialog, so name must come right after the click that opens it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.view_dialog_add_et)).setText(name);
        dialog.findViewById(R.id.view_dialog_add_tvDone).performClick();
    }
}
