/*
 * Tests the playlist tab of the home screen over a library of three WAV files: Alpha and Charlie
 * by Artist A, Bravo by Artist B. Each test works through a row's popup menu, builds any activity
 * that menu starts from the started intent, and then checks the tab's rows, the service's queue
 * after Play, and the playlist database.
 */
package com.ixvodex.media.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.HomeScreen;
import com.ixvodex.media.Host;
import com.ixvodex.media.TestMedia;
import com.ixvodex.media.activity.AddItem234Activity;
import com.ixvodex.media.activity.AddSongActivity;
import com.ixvodex.media.activity.ArtistActivity;
import com.ixvodex.media.activity.ListMusicActivity;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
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
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTabViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Built over the temporary folder in setUp; the tests read the home activity and the app from
     * it.
     */
    private HomeScreen screen;

    @Before
    public void setUp() throws Exception {
        TestMedia.writeWav(new File(folder.getRoot(), "a.wav"), 30, "Alpha", "Artist A", "Album X");
        TestMedia.writeWav(new File(folder.getRoot(), "b.wav"), 30, "Bravo", "Artist B", "Album Y");
        TestMedia.writeWav(new File(folder.getRoot(), "c.wav"), 30, "Charlie", "Artist A", "Album X");
        screen = new HomeScreen(folder.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        // Lets pending work finish before Host.shutDown destroys the service and drops the statics
        // this test's app left, so the next test starts fresh.
        HomeScreen.settle();
        Host.shutDown();
    }

    /**
     * The list inside the playlist tab under the home window, looked up on each call, so it is
     * read from screen.home again after a restart.
     */
    private RecyclerView list() {
        PlaylistTabView tab = HomeScreen.find(screen.home.getWindow().getDecorView(), PlaylistTabView.class);
        return tab.findViewById(R.id.list_playlist_home_rcView);
    }

    /**
     * Opens the more menu of the row titled playlist and returns the content of the latest popup
     * window the app shows.
     */
    private View menu(String playlist) {
        HomeScreen.row(list(), playlist).findViewById(R.id.row_normal_item_ivMore).performClick();
        return shadowOf(screen.app).getLatestPopupWindow().getContentView();
    }

    /**
     * Names of the songs in the playing service's queue, in queue order, mapped from each id
     * through the library's id map.
     */
    private static List<String> queue() {
        List<String> names = new ArrayList<>();
        for (long id : PlayerManager.instance.getService().getQueue()) {
            names.add(DataHolderNew.listMusicById.get(id).getDisplayName());
        }
        return names;
    }

    /**
     * Types name into the latest dialog's field and confirms it with Done; used both to create and
     * to rename a playlist.
     */
    private static void name(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.view_dialog_add_et)).setText(name);
        dialog.findViewById(R.id.view_dialog_add_tvDone).performClick();
    }

    @Test
    public void aPlaylistKeepsItsNameAndSongsAfterARestartUntilDeleted() throws Exception {
        HomeScreen.find(screen.home.getWindow().getDecorView(), PlaylistTabView.class)
                .findViewById(R.id.list_playlist_home_ivAdd).performClick();
        // Creates Road; the rename below goes through the same dialog, after which the old name
        // must be gone from the list.
        name("Road");
        menu("Road").findViewById(R.id.view_popup_window_playlist_rename).performClick();
        name("Road trip");
        assertNull(HomeScreen.row(list(), "Road"));

        menu("Road trip").findViewById(R.id.view_popup_window_playlist_add).performClick();
        // Add in the menu starts the song picker; the test builds it from that intent, as the
        // system would start it.
        Intent pick = shadowOf(screen.app).getNextStartedActivity();
        AddSongActivity add = Robolectric.buildActivity(AddSongActivity.class, pick).setup().get();
        RecyclerView songs = add.findViewById(R.id.activity_add_song_rcView);
        // Charlie is picked before Alpha, yet the queue below holds Alpha first.
        HomeScreen.row(songs, "Charlie").performClick();
        HomeScreen.row(songs, "Alpha").performClick();
        add.findViewById(R.id.activity_add_song_tvAdd).performClick();

        // After the restart the row still shows two items, the songs picked before it.
        screen.restart();
        assertEquals("2 items", ((TextView) HomeScreen.row(list(), "Road trip").findViewById(R.id.row_normal_item_tvDes)).getText().toString());
        menu("Road trip").findViewById(R.id.view_popup_window_playlist_play).performClick();
        HomeScreen.settle();
        assertEquals(List.of("Alpha", "Charlie"), queue());
        HomeScreen.row(list(), "Road trip").performClick();
        Intent open = shadowOf(screen.app).getNextStartedActivity();
        assertEquals(ListMusicActivity.class.getName(), open.getComponent().getClassName());
        // Opening the row starts the song list with the playlist's database id as a string extra
        // named name; that id finds the renamed row.
        long id = Long.parseLong(open.getStringExtra("name"));
        assertEquals("Road trip", screen.app.database.getFavoriteDao().getById(id)[0].name);

        menu("Road trip").findViewById(R.id.view_popup_window_playlist_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.settle();
        assertNull(HomeScreen.row(list(), "Road trip"));
        assertEquals(0, screen.app.database.getFavoriteDao().getById(id).length);
    }

    @Test
    public void anArtistAddedToTheFavouriteArtistsShowsInThatGroup() {
        // The favourite artists group is found by its string resource, as a row the tab already
        // has without being created here.
        String group = screen.app.getString(R.string.playlist_name_artist_favorite);
        menu(group).findViewById(R.id.view_popup_window_playlist_add).performClick();
        Intent pick = shadowOf(screen.app).getNextStartedActivity();
        AddItem234Activity add = Robolectric.buildActivity(AddItem234Activity.class, pick).setup().get();
        // Artist A is picked, so Play queues that artist's songs, Alpha and Charlie, and Bravo by
        // Artist B stays out.
        HomeScreen.row(add.findViewById(R.id.activity_add_item234_rcView), "Artist A").performClick();
        add.findViewById(R.id.activity_add_item234_tvAdd).performClick();

        menu(group).findViewById(R.id.view_popup_window_playlist_play).performClick();
        HomeScreen.settle();
        assertEquals(List.of("Alpha", "Charlie"), queue());

        HomeScreen.row(list(), group).performClick();
        Intent open = shadowOf(screen.app).getNextStartedActivity();
        // Opening the group row starts the artist screen, which lists Artist A and not Artist B.
        ArtistActivity artists = Robolectric.buildActivity(ArtistActivity.class, open).setup().get();
        HomeScreen.settle();
        RecyclerView shown = artists.findViewById(R.id.activity_artist_rcView);
        assertNotNull(HomeScreen.row(shown, "Artist A"));
        assertNull(HomeScreen.row(shown, "Artist B"));
    }

    @Test
    public void aSongLovedFromItsMenuIsAFavouriteUntilLovedAgain() {
        RecyclerView songs = HomeScreen.find(screen.home.getWindow().getDecorView(), SongListView.class)
                .findViewById(R.id.list_home_srl_rcView);
        // Love in Bravo's song menu makes it a favourite, so the favourite playlist then plays
        // just Bravo.
        HomeScreen.row(songs, "Bravo").findViewById(R.id.list_audio_file_library_item_ivMore).performClick();
        shadowOf(screen.app).getLatestPopupWindow().getContentView().findViewById(R.id.view_popup_window_local_love).performClick();
        HomeScreen.settle();
        menu(screen.app.getString(R.string.playlist_name_favorite)).findViewById(R.id.view_popup_window_playlist_play).performClick();
        HomeScreen.settle();
        assertEquals(List.of("Bravo"), queue());

        // Loving it again takes it out, leaving the stored favourite ids empty.
        HomeScreen.row(songs, "Bravo").findViewById(R.id.list_audio_file_library_item_ivMore).performClick();
        shadowOf(screen.app).getLatestPopupWindow().getContentView().findViewById(R.id.view_popup_window_local_love).performClick();
        HomeScreen.settle();
        assertEquals("", screen.app.database.getFavoriteDao().getFavoriteIds());
    }
}
