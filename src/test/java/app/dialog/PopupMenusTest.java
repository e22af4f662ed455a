/*
 * Drives the popup menus of the home screen's tabs as a user would and checks what each action
 * leaves behind. Each test gets a fresh temporary library written by TestMedia and a HomeScreen
 * launched over it. A menu opens by clicking a row's more icon, and its items are found in the
 * latest popup window the shadow application recorded. After each click the test settles the main
 * looper and background pools before checking the playback service, the files, MediaStore, the
 * DataHolderNew maps, the tab rows or the system settings.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.HomeScreen;
import com.ixvodex.media.Host;
import com.ixvodex.media.TestMedia;
import com.ixvodex.media.activity.FolderActivity;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.view.AlbumListView;
import com.ixvodex.media.view.ArtistListView;
import com.ixvodex.media.view.BaseListView;
import com.ixvodex.media.view.FolderListView;
import com.ixvodex.media.view.PlaylistTabView;
import com.ixvodex.media.view.SongListView;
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

/**
 * The group menu and the song menu from the home screen's tabs, over rock/a "Song A" (Artist A,
 * Album X), rock/b "Song B" (Artist B, Album Y) and jazz/c "Song C" (Artist A, Album X).
 */
@RunWith(RobolectricTestRunner.class)
public class PopupMenusTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HomeScreen screen;

    @Before
    public void setUp() throws Exception {
        TestMedia.writeLibrary(folder.getRoot());
        screen = new HomeScreen(folder.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        // Lets queued background work finish before Host.shutDown tears the app down.
        HomeScreen.settle();
        Host.shutDown();
    }

    private RecyclerView tab(Class<? extends BaseListView> type) {
        // The playlists tab keeps its list under a different id from the other tabs.
        int list = type == PlaylistTabView.class ? R.id.list_playlist_home_rcView : R.id.list_home_srl_rcView;
        return HomeScreen.find(screen.home.getWindow().getDecorView(), type).findViewById(list);
    }

    /** The menu of the song's row in the songs tab. */
    private View songMenu(String song) {
        HomeScreen.row(tab(SongListView.class), song).findViewById(R.id.list_audio_file_library_item_ivMore).performClick();
        // The content comes from the latest popup window, so it must be read right after the click
        // that opened it.
        return shadowOf(screen.app).getLatestPopupWindow().getContentView();
    }

    @Test
    public void aFolderMarkedFavouriteShowsAmongTheFavouriteFolders() {
        // A folder row's menu opens from the list_video_home_ivMore icon, not the song rows' icon.
        HomeScreen.row(tab(FolderListView.class), "jazz").findViewById(R.id.list_video_home_ivMore).performClick();
        shadowOf(screen.app).getLatestPopupWindow().getContentView().findViewById(R.id.view_popup_window_item234_love).performClick();

        HomeScreen.row(tab(PlaylistTabView.class), screen.app.getString(R.string.playlist_name_folder_favorite)).performClick();
        // Tapping the favourite-folders row only starts an intent; the test builds FolderActivity
        // from that intent itself.
        Intent open = shadowOf(screen.app).getNextStartedActivity();
        FolderActivity favourites = Robolectric.buildActivity(FolderActivity.class, open).setup().get();
        HomeScreen.settle();
        RecyclerView shown = favourites.findViewById(R.id.activity_folder_rcView);
        assertNotNull(HomeScreen.row(shown, "jazz"));
        // Exactly one row, since jazz is the only folder marked.
        assertEquals(1, shown.getAdapter().getItemCount());
    }

    @Test
    public void playNextPutsTheSongRightAfterTheCurrentOne() {
        // Tapping a row starts playback from the songs tab, so Song A is current before the menu
        // is used.
        HomeScreen.row(tab(SongListView.class), "Song A").performClick();
        HomeScreen.settle();
        songMenu("Song C").findViewById(R.id.view_popup_window_local_add_playnext).performClick();
        HomeScreen.settle();

        MediaPlaybackService service = PlayerManager.instance.getService();
        // Song C is inserted at position 1 while its later entry stays, so one song can be queued
        // twice. The current position and the playing state are untouched.
        assertEquals(List.of("Song A", "Song C", "Song B", "Song C"), names(service.getQueue()));
        assertEquals(0, service.getQueuePosition());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aDeletedSongLosesItsFileAndLeavesEveryList() {
        // Fetched before the delete, since afterwards the maps no longer hold it; Song B is Artist
        // B's only song.
        AudioData songB = DataHolderNew.listMusicByArtist.get("Artist B").get(0);
        songMenu("Song B").findViewById(R.id.view_popup_window_local_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.settle();

        assertFalse(new File(songB.getData()).exists());
        try (Cursor rows = screen.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media._ID + "=?", new String[]{"" + songB.getId()}, null)) {
            // Zero rows for the id means the MediaStore entry went with the file.
            assertEquals(0, rows.getCount());
        }
        assertFalse(DataHolderNew.listMusicById.containsKey(songB.getId()));
        assertFalse(DataHolderNew.listMusicAllSorted.contains(songB));
        // The folder's list is looked up by the parent directory of the deleted file's path.
        assertFalse(DataHolderNew.listMusicByFolder.get(new File(songB.getData()).getParent()).contains(songB));
        assertNull(HomeScreen.row(tab(SongListView.class), "Song B"));
        // Album Y and Artist B had only Song B, so their rows disappear, while Artist A keeps Song
        // A and Song C.
        assertNull(HomeScreen.row(tab(AlbumListView.class), "Album Y"));
        assertNull(HomeScreen.row(tab(ArtistListView.class), "Artist B"));
        assertNotNull(HomeScreen.row(tab(ArtistListView.class), "Artist A"));
    }

    @Test
    public void settingARingtoneWithoutWriteSettingsAsksForIt() {
        // MODE_ERRORED for WRITE_SETTINGS makes the app see that it may not change system
        // settings.
        shadowOf(screen.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        songMenu("Song A").findViewById(R.id.view_popup_window_local_ringtone).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.app.getString(R.string.request_permission_title),
                ((TextView) ask.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.settle();

        Intent settings = shadowOf(screen.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is opened for this package only, through a package: URI.
        assertEquals("package:" + screen.app.getPackageName(), settings.getDataString());
        // No ringtone is written while the permission is still missing.
        assertNull(Settings.System.getString(screen.app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void aSongWhoseFileIsGoneDoesNotBecomeTheRingtone() {
        // Removes the file behind Song A while its rows and MediaStore entry remain.
        new File(folder.getRoot(), "rock/a.wav").delete();
        songMenu("Song A").findViewById(R.id.view_popup_window_local_ringtone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.settle();

        // The confirm dialog was accepted, yet the ringtone stays unset because the file is gone.
        assertNull(Settings.System.getString(screen.app.getContentResolver(), Settings.System.RINGTONE));
    }

    private static List<String> names(long[] ids) {
        List<String> names = new ArrayList<>();
        // Turns each queue id into its display name through listMusicById, keeping queue order.
        for (long id : ids) names.add(DataHolderNew.listMusicById.get(id).getDisplayName());
        return names;
    }
}
