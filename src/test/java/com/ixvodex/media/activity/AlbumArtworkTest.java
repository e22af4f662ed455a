/*
 * Drives the artwork menu of a single album on the albums screen. artworkMenu seeds the static
 * album map with one song, builds AlbumActivity, and opens first the row's more menu and then its
 * artwork entry, so the newest popup is the artwork menu. The gallery test returns a picked PNG as
 * an activity result, waits for the saved file and the thumbnail, then resets. The internet test
 * finds the picker empty offline, injects one candidate and relays the picker's result back.
 * Saving happens after the click returns, so these checks poll through waitUntil.
 */
package com.ixvodex.media.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ArtworkAdapter;

import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Artwork menu of an album on the albums screen: gallery, internet and reset (PopupMenus, BaseActivity). */
@RunWith(RobolectricTestRunner.class)
public class AlbumArtworkTest {
    /**
     * Gives each test a fresh folder for the gallery picture and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Polls every 10 ms for up to 20 s and runs the main looper's pending tasks each round, so
     * posted UI updates get applied. The final assert turns a timeout into a test failure instead
     * of a hang.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Long enough for a web lookup to fail on a slow resolver.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static View albumRow(AlbumActivity albums) {
        RecyclerView rv = albums.findViewById(R.id.activity_album_rcView);
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView create its rows, and the
        // only album is child 0.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        return rv.getChildAt(0);
    }

    private static ImageView thumbnail(AlbumActivity albums) {
        return albumRow(albums).findViewById(R.id.album_item_ivThumbnail);
    }

    private static View menuItem(AlbumActivity albums, int id) {
        // Reads the app's latest popup window, so the menu being searched must be the one opened
        // last.
        return shadowOf(albums.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /**
     * Where the saved artwork of Album X is expected: the files dir, then img/, then ext_album_
     * followed by the album name.
     */
    private final File artwork = new File(RuntimeEnvironment.getApplication().getFilesDir(), "img/ext_album_Album X.png");

    /** The albums screen with one album, its artwork menu open. */
    private AlbumActivity artworkMenu() {
        AudioData song = new AudioData();
        song.setId(1L);
        song.setDisplayName("Song A");
        song.setAlbum("Album X");
        // The map is static, so it is cleared to keep entries from other tests from adding rows.
        DataHolderNew.listMusicByAlbum.clear();
        DataHolderNew.listMusicByAlbum.put("Album X", new ArrayList<>(List.of(song)));
        DataHolderNew.getFolderArtByAlbum().clear();
        AlbumActivity albums = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        albumRow(albums).findViewById(R.id.album_item_ivMore).performClick();
        menuItem(albums, R.id.view_popup_window_item234_artwork).performClick();
        return albums;
    }

    @Test
    public void galleryPictureBecomesTheAlbumArtworkAndResetRemovesIt() throws Exception {
        File picture = folder.newFile("cover.png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", picture);
        AlbumActivity albums = artworkMenu();
        menuItem(albums, R.id.view_popup_window_artwork_local).performClick();
        Intent pick = shadowOf(albums).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // Delivers the chooser's result as if the user had picked the PNG, with its file URI as
        // the data.
        shadowOf(albums).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitUntil(artwork::exists);
        waitUntil(() -> thumbnail(albums).getDrawable() != null);

        // The first popup was already used, so both menus are opened again before the reset.
        albumRow(albums).findViewById(R.id.album_item_ivMore).performClick();
        menuItem(albums, R.id.view_popup_window_item234_artwork).performClick();
        menuItem(albums, R.id.view_popup_window_artwork_reset).performClick();
        // Checked right away because the reset click removes the file before returning, while the
        // thumbnail is polled.
        assertFalse(artwork.exists());
        waitUntil(() -> thumbnail(albums).getDrawable() == null);
    }

    @Test
    public void internetPickFindsNothingOfflineAndAChosenPictureIsSaved() throws Exception {
        AlbumActivity albums = artworkMenu();
        menuItem(albums, R.id.view_popup_window_artwork_internet).performClick();
        Intent pick = shadowOf(albums).getNextStartedActivity();
        // The search query is "album " followed by the album name.
        assertEquals("album Album X", pick.getStringExtra("q"));

        PickFromInternetArtwork picker = Robolectric.buildActivity(PickFromInternetArtwork.class, pick).setup().get();
        View empty = picker.findViewById(R.id.activity_pick_from_internet_artwork_tvEmpty);
        // Offline the search finds nothing, so the empty view shows.
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);

        // A candidate as the image search gives them: a JPEG data URI.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The next line adds the URL straight to the adapter's list, and notifyDataSetChanged then
        // makes the grid bind it as child 0.
        RecyclerView grid = picker.findViewById(R.id.activity_pick_from_internet_artwork_rv);
        ((ArtworkAdapter) grid.getAdapter()).getUrls().add("data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg.toByteArray()));
        grid.getAdapter().notifyDataSetChanged();
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        grid.getChildAt(0).performClick();
        // Picking a candidate finishes the picker immediately.
        assertTrue(picker.isFinishing());
        // Hands the picker's result code and intent back to the albums screen under the same
        // request intent.
        shadowOf(albums).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitUntil(artwork::exists);
    }
}
