/*
 * Checks the first minutes of use on a small library. Before each test three WAV songs are written
 * under a temporary Music folder, registered as the media store and backed by a live playback
 * service, and after each test Host.shutDown drops everything. home launches the activity, allows
 * its permissions and waits until the songs list shows all three rows. The tests then play a song,
 * leave during the start, refuse the permissions, or open each drawer entry.
 */
package com.ixvodex.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.activity.ArtistActivity;
import com.ixvodex.media.activity.AudioConverted;
import com.ixvodex.media.activity.DriveModeActivity;
import com.ixvodex.media.activity.FolderActivity;
import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.activity.SelectVideoConvert;
import com.ixvodex.media.activity.ThemeSettingsActivity;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.purchase.InAppBillingActivity;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.view.ControlPlayer;
import com.ixvodex.media.view.SongListView;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * The start: MainActivityNew launched over a folder of songs, with the user allowing or
 * refusing its permissions, then the home screen and its drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void songs() throws Exception {
        File root = folder.getRoot();
        File music = folder.newFolder("Music");
        // The files are written out of title order, b before a, so the list's order must come from
        // the titles; Blue Moon is the song later tapped and checked at 40000 ms.
        TestMedia.writeWav(new File(music, "b.wav"), 40, "Blue Moon", "Ann", "Nights");
        TestMedia.writeWav(new File(music, "a.wav"), 35, "Autumn", "Ann", "Nights");
        TestMedia.writeWav(new File(music, "c.wav"), 31, "Cold Rain", "Bo", "Weather");
        // The temporary root is given rather than Music, so the songs are found one folder down.
        Host.registerMedia(root);
        // Provided before any launch, since the activity binds to the service as it starts.
        Host.provideService();
    }

    @After
    public void shutDown() throws Exception {
        Host.shutDown();
    }

    private MainActivityNew home() {
        MainActivityNew activity = Host.launch().get();
        assertTrue(Host.answerPermissions(activity, true));
        // The list is looked up again each round, since the fragment and its list appear only
        // after the library has loaded; three rows means all three files were found.
        assertTrue("home screen", Host.until(() -> activity.mainFragment.getView() != null
                && songList(activity) != null && Host.rows(songList(activity)).size() == 3, 20000));
        return activity;
    }

    private static RecyclerView songList(MainActivityNew activity) {
        SongListView songs = Host.find(activity.mainFragment.getView(), SongListView.class);
        // The SongListView is found first, so that a RecyclerView from another part of the screen
        // is not taken.
        return songs == null ? null : Host.find(songs, RecyclerView.class);
    }

    @Test
    public void launchingOverSongsListsThemInTheSongsTab() {
        MainActivityNew activity = home();
        // Sorted by title, Autumn (a.wav), Blue Moon (b.wav), Cold Rain (c.wav), though the files
        // were written b, a, c.
        assertEquals(Arrays.asList("Autumn", "Blue Moon", "Cold Rain"), Host.rows(songList(activity)));
    }

    @Test
    public void tappingASongPlaysItAndTheMiniPlayerShowsItsTitle() {
        MainActivityNew activity = home();
        RecyclerView list = songList(activity);
        // Host.rows binds rows without their being laid out, but a click needs the list's real
        // children, so three attached children are awaited.
        assertTrue("rows laid out", Host.until(() -> list.getChildCount() == 3, 5000));
        // Child 1 is the second row, Blue Moon.
        list.getChildAt(1).performClick();
        Host.pass(1000);

        // The service holds only an id; DataHolderNew maps it back to the song.
        AudioData playing = DataHolderNew.listMusicById.get(PlayerManager.instance.getService().getAudioId());
        assertEquals("Blue Moon", playing == null ? null : playing.getDisplayName());
        assertTrue(PlayerManager.instance.getService().isPlaying());
        // The song's own length, as the player screen and its seek bar show it.
        assertEquals(40000, PlayerManager.instance.getService().getDuration());
        ControlPlayer miniPlayer = activity.findViewById(R.id.fragment_home_controlPlayer);
        assertEquals(View.VISIBLE, miniPlayer.getVisibility());
        assertEquals("Blue Moon", ((TextView) miniPlayer.findViewById(R.id.view_control_player_tvName)).getText().toString());
    }

    @Test
    public void leavingTheAppWhileItStartsStillShowsTheSongsOnReturn() {
        ActivityController<MainActivityNew> controller = Host.launch();
        MainActivityNew activity = controller.get();
        assertTrue(Host.answerPermissions(activity, true));
        // The user leaves before the library has loaded and the service connected.
        controller.pause().stop().saveInstanceState(new Bundle());
        // launchCount reaching 1 shows the service connected while the activity was stopped; the
        // extra second lets the library load finish.
        assertTrue("service connected", Host.until(() -> activity.launchCount == 1, 20000));
        Host.pass(1000);

        controller.restart().resume();
        // On return the list must show all three songs, which were loaded while the activity was
        // stopped.
        assertTrue("home screen", Host.until(() -> activity.mainFragment.getView() != null
                && songList(activity) != null && Host.rows(songList(activity)).size() == 3, 10000));
    }

    @Test
    public void refusedPermissionsFinishTheActivity() {
        MainActivityNew activity = Host.launch().get();
        assertTrue(Host.answerPermissions(activity, false));

        // Refusing finishes the activity inside the callback, with no looper time passed.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.permision_request), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() {
        MainActivityNew activity = home();
        // Each entry's view id and the activity it must start; two entries open the same converter
        // screen.
        Object[][] entries = {
                {R.id.view_slide_menu_artist, ArtistActivity.class},
                {R.id.view_slide_menu_folder, FolderActivity.class},
                {R.id.view_slide_menu_theme, ThemeSettingsActivity.class},
                {R.id.view_slide_menu_video, SelectVideoConvert.class},
                {R.id.view_slide_menu_video_converter, SelectVideoConvert.class},
                {R.id.view_slide_menu_audio_converted, AudioConverted.class},
                {R.id.view_slide_menu_drive_mode, DriveModeActivity.class},
                {R.id.view_slide_menu_upgrade, InAppBillingActivity.class},
        };
        for (Object[] entry : entries) {
            activity.findViewById((Integer) entry[0]).performClick();
            Host.pass(100);
            // Reading the next started activity also takes it off the queue, so each entry is
            // checked against the intent that it alone started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The resource entry name labels each failure message.
            String name = activity.getResources().getResourceEntryName((Integer) entry[0]);
            assertTrue(name + " opened nothing", started != null);
            assertEquals(name, ((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
            // The two converter entries differ only by style: the video entry passes 1, and a
            // missing extra would read as the default 0.
            if (entry[0].equals(R.id.view_slide_menu_video)) {
                assertEquals(1, started.getIntExtra("style", 0));
            }
        }
    }
}
