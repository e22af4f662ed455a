/*
 * Edits a song's title and artist through InformationActivity and checks the songs list of its
 * folder. setUp writes one tagged 30 s WAV into a temporary folder, registers MediaStoreProvider
 * over that folder under the MediaStore authority, grants storage permissions and loads the
 * library into DataHolderNew, waiting for the load callback. Each test opens the list, picks the
 * information entry from the song's popup menu and builds InformationActivity from the started
 * intent. It then saves, confirms the dialog and brings the list back to the front.
 */
package com.ixvodex.media.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.TestMedia;
import com.ixvodex.media.app.App;
import com.ixvodex.media.setting.DataHolderNew;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.standin.media.MediaStoreProvider;

import java.util.function.BooleanSupplier;

/** Track information from the song menu of a songs list, saved and read back when the library reloads. */
@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private App app;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        TestMedia.writeWav(folder.newFile("a.wav"), 30, "Song A", "Artist A", "Album X");
        // Set before the library load below, so that the load sees a.wav.
        MediaStoreProvider.setRoot(folder.getRoot());
        // Routes the content resolver's MediaStore queries to MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An array, so the callback lambda can set a value held by an effectively final local.
        final boolean[] loaded = {false};
        DataHolderNew.load(app, app.database, () -> loaded[0] = true);
        waitUntil(() -> loaded[0]);
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Long enough for a web lookup to fail on a slow resolver.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            Thread.sleep(10);
            // Running the main looper each round lets callbacks posted by the load or the save
            // run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The songs list of the folder, as the folders tab opens it. */
    private ActivityController<ListMusicActivity> songsList() {
        Intent intent = new Intent(app, ListMusicActivity.class).putExtra("type", 1).putExtra("name", folder.getRoot().getPath());
        ActivityController<ListMusicActivity> list = Robolectric.buildActivity(ListMusicActivity.class, intent).setup();
        // Runs the posted main-looper work so the list has its rows before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static View row(ListMusicActivity list) {
        RecyclerView rv = list.findViewById(R.id.listMusicFile);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        // Skips children without a title view and returns null if none has one, which makes the
        // callers fail on findViewById.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (rv.getChildAt(i).findViewById(R.id.playlist_local_item_tvTitle) != null) return rv.getChildAt(i);
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void editedInformationShowsInTheSongsList() throws Exception {
        ActivityController<ListMusicActivity> list = songsList();
        View row = row(list.get());
        // The title comes from the WAV's INAM tag.
        assertEquals("Song A", text(row, R.id.playlist_local_item_tvTitle));
        row.findViewById(R.id.playlist_local_item_ivMore).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.view_popup_window_local_information).performClick();
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        // Paused and stopped as it would be under the editor, so the restart and resume below take
        // the return path.
        list.pause().stop();
        assertEquals(InformationActivity.class.getName(), open.getComponent().getClassName());

        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, open).setup().get();
        ((TextView) info.findViewById(R.id.acitivity_information_name_et)).setText("New Name");
        ((TextView) info.findViewById(R.id.acitivity_information_artist_et)).setText("New Artist");
        // Saving asks for confirmation first, and the next line confirms with the positive button.
        info.findViewById(R.id.activity_information_actionbar_tvSave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saved, then the library reloads and the screen closes.
        waitUntil(info::isFinishing);

        // Back on the list, and in a list opened after the library reloaded from the saved info.
        list.restart().resume();
        // Back at the front, the same list instance must show the edit.
        row = row(list.get());
        assertEquals("New Name", text(row, R.id.playlist_local_item_tvTitle));
        // A list built from scratch reads the library as it was reloaded.
        row = row(songsList().get());
        assertEquals("New Name", text(row, R.id.playlist_local_item_tvTitle));
        // Only the start is compared, so whatever the row shows after the artist does not matter.
        assertTrue(text(row, R.id.playlist_local_item_tvArtist).startsWith("New Artist"));
        // The album key is still there after the edit, since only the title and artist changed.
        assertNotNull(DataHolderNew.listMusicByAlbum.get("Album X"));
    }

    @Test
    public void savingWithoutStoragePermissionStillClosesTheScreen() throws Exception {
        // Both permissions are denied after setUp has already loaded the library.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ListMusicActivity> list = songsList();
        row(list.get()).findViewById(R.id.playlist_local_item_ivMore).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.view_popup_window_local_information).performClick();
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        list.pause().stop();

        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, open).setup().get();
        ((TextView) info.findViewById(R.id.acitivity_information_name_et)).setText("New Name");
        info.findViewById(R.id.activity_information_actionbar_tvSave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A single looper pass, not a poll, must be enough to see the screen finishing and its
        // progress bar gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(info.isFinishing());
        assertEquals(View.GONE, info.findViewById(R.id.activity_information_pb).getVisibility());

        list.restart().resume();
        // The list shows the edited title even with the permissions denied.
        assertEquals("New Name", text(row(list.get()), R.id.playlist_local_item_tvTitle));
    }
}
