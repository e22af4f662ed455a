/*
 * Checks how DataHolderNew groups an indexed library. Four WAV files in two folders are served
 * through MediaStoreProvider, registered as the media store authority, and then the library is
 * loaded. The lists and maps that DataHolderNew fills are compared by song names. One of the four
 * files lasts 29 s and must be left out of every grouping, so each expected list is what remains
 * of the other three.
 */
package com.ixvodex.media.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.MediaStore;

import com.ixvodex.media.TestMedia;
import com.ixvodex.media.media.AudioData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.standin.media.MediaStoreProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.BaseApplication;

@RunWith(RobolectricTestRunner.class)
// The base application without App's start-up, which loads the library itself: AudioData reads the
// application context through BaseApplication.
@Config(application = BaseApplication.class)
public class DataHolderNewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File rock;
    private File jazz;

    @Before
    public void indexFiles() throws Exception {
        rock = folder.newFolder("rock");
        jazz = folder.newFolder("jazz");
        TestMedia.writeWav(new File(rock, "a.wav"), 30, "Song A", "Artist A", "Album X");
        TestMedia.writeWav(new File(rock, "b.wav"), 31, "Song B", "Artist B", "Album Y");
        TestMedia.writeWav(new File(jazz, "c.wav"), 31, "Song C", "Artist A", "Album X");
        TestMedia.writeWav(new File(jazz, "short.wav"), 29, "Short", "Artist B", "Album Y");
        // The provider answers media store queries from this root; registering it under
        // MediaStore.AUTHORITY makes the application's content resolver reach it.
        MediaStoreProvider.setRoot(folder.getRoot());
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void groupsTheLibraryAsTheScreensReadIt() throws Exception {
        final boolean[] loaded = {false};
        DataHolderNew.load(RuntimeEnvironment.getApplication(), null, new DataHolderNewListener() {
            @Override
            public void onLoaded() {
                loaded[0] = true;
            }
        });
        // Up to 500 rounds of 10 ms, about 5 s in all; each round idles the main looper so that a
        // listener call posted to the main thread gets to run.
        for (int i = 0; i < 500 && !loaded[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(loaded[0]);

        // The 29 s clip is left out; 30 s is enough.
        assertEquals(3, DataHolderNew.listMusicById.size());
        assertEquals(List.of("Song A", "Song B", "Song C"), names(DataHolderNew.listMusicAllSorted));
        // Two folders: jazz still counts because Song C is in it, although its other file is the
        // short one.
        assertEquals(2, DataHolderNew.listMusicByFolder.size());
        assertEquals(List.of("Song A", "Song B"), names(DataHolderNew.listMusicByFolder.get(rock.getPath())));
        assertEquals(List.of("Song C"), names(DataHolderNew.listMusicByFolder.get(jazz.getPath())));
        assertEquals(List.of("Song A", "Song C"), names(DataHolderNew.listMusicByArtist.get("Artist A")));
        assertEquals(List.of("Song B"), names(DataHolderNew.listMusicByArtist.get("Artist B")));
        // Album Y holds only Song B, since short.wav, the other Album Y file, was dropped.
        assertEquals(List.of("Song A", "Song C"), names(DataHolderNew.listMusicByAlbum.get("Album X")));
        assertEquals(List.of("Song B"), names(DataHolderNew.listMusicByAlbum.get("Album Y")));

    }

    /**
     * Maps songs to display names in list order, so the comparisons also check ordering.
     */
    private static List<String> names(List<AudioData> songs) {
        List<String> names = new ArrayList<>();
        for (AudioData song : songs) names.add(song.getDisplayName());
        return names;
    }
}
