/*
 * Checks that VideoTabView lists only folders holding videos, with each folder's video count, and
 * that tapping a row opens SelectVideoConvert for that folder. The test writes a small media tree
 * into a temporary folder and serves it through MediaStoreProvider under the MediaStore authority.
 * It then puts the view in a bare activity and polls the main looper until the list has rows.
 */
package com.ixvodex.media.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.TestMedia;
import com.ixvodex.media.activity.SelectVideoConvert;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.standin.media.MediaStoreProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoTabViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsVideoFoldersWithTheirCountsAndOpensOne() throws Exception {
        File movies = folder.newFolder("Movies");
        File camera = folder.newFolder("Camera");
        TestMedia.writeMp4(new File(movies, "a.mp4"), 2);
        TestMedia.writeMp4(new File(movies, "b.mp4"), 3);
        TestMedia.writeMp4(new File(camera, "c.mp4"), 4);
        // A wav file beside the video, so Camera must count 1 and not 2; the view counts videos,
        // not every file.
        TestMedia.writeWav(new File(camera, "song.wav"), 1, "Song", "Artist", "Album");
        // The root is set before the provider is registered, so every query the view makes
        // resolves against this temporary tree.
        MediaStoreProvider.setRoot(folder.getRoot());
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        Activity activity = Robolectric.setupActivity(Activity.class);
        VideoTabView tab = new VideoTabView(activity, null);
        activity.setContentView(tab);
        RecyclerView list = tab.findViewById(R.id.view_video_home_rcView);
        // Polls for up to 300 rounds of a 10 ms sleep plus a main-looper idle, about 3 s. The rows
        // arrive from posted work, and the loop stops as soon as the first child appears.
        for (int i = 0; i < 300 && list.getChildCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Each row becomes "name count-text", for example "Movies 2 " followed by the items
        // string.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.list_video_home_tvName)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.list_video_home_tvSize)).getText());
        }
        // Exactly two rows, because the root itself holds no video.
        assertEquals(2, rows.size());
        // contains rather than a fixed position, since the test does not fix the folder order.
        assertTrue(rows.toString(), rows.contains("Movies 2 " + activity.getString(R.string.list_audio_playlist_items_item)));
        assertTrue(rows.toString(), rows.contains("Camera 1 " + activity.getString(R.string.list_audio_playlist_items_item)));

        // The index in rows equals the child index, because rows was filled in child order.
        list.getChildAt(rows.indexOf("Movies 2 " + activity.getString(R.string.list_audio_playlist_items_item))).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectVideoConvert.class.getName(), opened.getComponent().getClassName());
        // getIntExtra returns its default of 0 when the extra is missing, so an absent "style"
        // fails here.
        assertEquals(1, opened.getIntExtra("style", 0));
        assertEquals(movies.getPath(), opened.getStringExtra("path"));
    }
}
