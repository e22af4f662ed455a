/*
 * Checks ListMusicActivity as it is opened from the home screen's tabs, over the three songs
 * written by TestMedia.writeLibrary. A tab row starts the activity through the application, so
 * each test reads the started intent from the app's shadow and builds the activity from it.
 * HomeScreen.settle runs pending work before playback state is read. The tests cover an album's
 * queue, a tap made before the service is bound, and what a restart restores, including after the
 * saved song's file moves to another folder.
 */
package com.ixvodex.media.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.HomeScreen;
import com.ixvodex.media.Host;
import com.ixvodex.media.TestMedia;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.view.AlbumListView;
import com.ixvodex.media.view.FolderListView;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The songs of an album, opened from the albums tab of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ListMusicActivityTest {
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
        HomeScreen.settle();
        Host.shutDown();
    }

    @Test
    public void anAlbumFromItsTabListsItsSongsAndATapPlaysThatSongInTheAlbumsQueue() {
        // HomeScreen.find picks the AlbumListView out of the home window, and its RecyclerView
        // holds the album rows.
        RecyclerView albums = HomeScreen.find(screen.home.getWindow().getDecorView(), AlbumListView.class)
                .findViewById(R.id.list_home_srl_rcView);
        HomeScreen.row(albums, "Album X").performClick();
        // The row starts ListMusicActivity through the application, so the intent is read from the
        // app's shadow.
        Intent open = shadowOf(screen.app).getNextStartedActivity();
        assertEquals(ListMusicActivity.class.getName(), open.getComponent().getClassName());

        ListMusicActivity list = Robolectric.buildActivity(ListMusicActivity.class, open).setup().get();
        HomeScreen.settle();
        RecyclerView songs = list.findViewById(R.id.listMusicFile);
        assertNotNull(HomeScreen.row(songs, "Song A"));
        // Album X has Song A from rock and Song C from jazz, while Song B is on Album Y, so there
        // are two rows.
        assertEquals(2, songs.getAdapter().getItemCount());
        HomeScreen.row(songs, "Song C").performClick();
        HomeScreen.settle();

        MediaPlaybackService service = PlayerManager.instance.getService();
        List<String> queue = new ArrayList<>();
        for (long id : service.getQueue()) queue.add(DataHolderNew.listMusicById.get(id).getDisplayName());
        // The queue is the album's two songs in list order, and Song C is at position 1.
        assertEquals(List.of("Song A", "Song C"), queue);
        assertEquals(1, service.getQueuePosition());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anAlbumScreenOpenedBeforeThePlayerServiceIsBoundPlaysTheTappedSongOnceItIs() throws Exception {
        RecyclerView albums = HomeScreen.find(screen.home.getWindow().getDecorView(), AlbumListView.class)
                .findViewById(R.id.list_home_srl_rcView);
        HomeScreen.row(albums, "Album X").performClick();
        Intent open = shadowOf(screen.app).getNextStartedActivity();
        // The process ends; the album screen comes back first, before anything binds the service.
        screen.endProcess();
        ListMusicActivity list = Robolectric.buildActivity(ListMusicActivity.class, open).setup().get();
        screen.open();

        HomeScreen.row(list.findViewById(R.id.listMusicFile), "Song C").performClick();
        HomeScreen.settle();
        MediaPlaybackService service = PlayerManager.instance.getService();
        AudioData playing = DataHolderNew.listMusicById.get(service.getAudioId());
        // Null-safe, so an id missing from the map fails the assert instead of throwing.
        assertEquals("Song C", playing == null ? null : playing.getDisplayName());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theLauncherStartRestoresTheLastFoldersQueueAtTheSavedSong() throws Exception {
        RecyclerView folders = HomeScreen.find(screen.home.getWindow().getDecorView(), FolderListView.class)
                .findViewById(R.id.list_home_srl_rcView);
        // rock holds a.wav and b.wav, so the queue started from it has two songs.
        HomeScreen.row(folders, "rock").performClick();
        ListMusicActivity list = Robolectric.buildActivity(ListMusicActivity.class,
                shadowOf(screen.app).getNextStartedActivity()).setup().get();
        HomeScreen.settle();
        HomeScreen.row(list.findViewById(R.id.listMusicFile), "Song B").performClick();
        // Plays for 4000 ms before the pause, so the saved position is well past zero.
        Host.pass(4000);
        PlayerManager.instance.getService().pause();
        long paused = MediaPlaybackService.getPosition();
        assertTrue(paused >= 3000);

        // The restart must bring back the song, the two-song queue and the exact paused position.
        screen.restart();
        MediaPlaybackService service = PlayerManager.instance.getService();
        assertEquals("Song B", DataHolderNew.listMusicById.get(service.getAudioId()).getDisplayName());
        assertEquals(2, service.getQueue().length);
        assertEquals(paused, MediaPlaybackService.getPosition());

        // Song B's file moves to the jazz folder; the library keeps it under its id.
        File moved = new File(folder.getRoot(), "jazz/b.wav");
        // renameTo reports failure by returning false, which fails the test at this point.
        assertTrue(new File(folder.getRoot(), "rock/b.wav").renameTo(moved));
        ContentValues path = new ContentValues();
        path.put(MediaStore.MediaColumns.DATA, moved.getPath());
        // Updates the DATA path of the row whose _ID is the playing song's id, so the id stays the
        // same and only the folder changes.
        screen.app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, path,
                MediaStore.MediaColumns._ID + "=?", new String[]{String.valueOf(service.getAudioId())});
        screen.restart();
        // With Song B now under jazz, the restored rock queue is expected to start over at Song A
        // from position 0.
        assertEquals("Song A", DataHolderNew.listMusicById.get(PlayerManager.instance.getService().getAudioId()).getDisplayName());
        assertEquals(0, MediaPlaybackService.getPosition());
    }
}
