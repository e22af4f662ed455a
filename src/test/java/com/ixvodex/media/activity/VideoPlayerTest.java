/*
 * Robolectric tests for the video screens, driven from the folder list through to playback. Setup
 * writes three 2 s MP4s into a temporary Movies folder and points a media store provider at that
 * folder. It also records every MediaPlayer the shadow creates, so playing() can report what the
 * newest player is doing. openMovies waits for the list to fill, and tap turns a row click into a
 * built VideoActivity with its surface ready. The tests cover list order and next, the three loop
 * types, deletion, floating behind the overlay permission, and closing soon after start.
 */
package com.ixvodex.media.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.TestMedia;
import com.ixvodex.media.service.OverlayService;
import com.ixvodex.media.view.VideoViewExt;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.standin.media.MediaStoreProvider;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.dialog.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /**
     * Duration each Movies file is registered with in the shadow player; advancing 2100 ms carries
     * playback just past one video's end.
     */
    private static final int VIDEO_MS = 2000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File movies;
    /**
     * Every player the shadow creates during a test, in creation order; only the last one is ever
     * inspected.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void indexVideos() throws Exception {
        movies = folder.newFolder("Movies");
        String[] names = {"a.mp4", "b.mp4", "c.mp4"};
        for (int i = 0; i < names.length; i++) {
            File video = new File(movies, names[i]);
            // Length is given in whole seconds, so 2000 / 1000 writes a 2 s file to match the
            // registered duration.
            TestMedia.writeMp4(video, VIDEO_MS / 1000);
            // Newest first, as the screens sort: a, b, c.
            video.setLastModified((100 - i) * 1000L);
            // Registers the path as 2000 ms media with zero preparation delay, so prepare and
            // completion run on the test's looper clock.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
        }
        // A video outside Movies; the list assertions expect only a, b and c, so it checks that
        // the screen reads just the given path.
        TestMedia.writeMp4(new File(folder.newFolder("Camera"), "d.mp4"), 1);
        // Roots the provider at the whole temporary folder and installs it under the media store
        // authority, so the screens' queries land on these files.
        MediaStoreProvider.setRoot(folder.getRoot());
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Fills players as each MediaPlayer is built, which is how playing() finds the current
        // one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Loop type 0 is where the loop test starts: at the end of a video, the player moves to
        // the next one.
        AppPrefs.getInstance2().setLoopTypeVideoPlayer(0);
    }

    @After
    public void resetLoopType() {
        // The preferences handle is static and outlives the test.
        AppPrefs.getInstance2().setLoopTypeVideoPlayer(0);
    }

    /** The Movies folder as the video tab opens it, once its list is shown. */
    private SelectVideoConvert openMovies() throws InterruptedException {
        // The path extra aims the screen at the temporary Movies folder rather than a device
        // folder.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectVideoConvert.class)
                .putExtra("style", 1).putExtra("path", movies.getPath());
        SelectVideoConvert screen = Robolectric.buildActivity(SelectVideoConvert.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.activity_video_rcView);
        // The list fills asynchronously, so this polls up to 300 times at 10 ms (about 3 s),
        // idling the main looper so posted results reach the RecyclerView; if it stays empty, the
        // caller's assertions fail.
        for (int i = 0; i < 300 && list.getChildCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    /**
     * Reads the name view of each attached child in layout order, so only rows currently laid out
     * are counted.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.activity_video_item_tvName)).getText().toString());
        }
        return rows;
    }

    /** Taps a row of the folder and opens the player it starts; its surface comes up as the window would bring it. */
    private VideoActivity tap(SelectVideoConvert screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.activity_video_rcView)).getChildAt(row).performClick();
        // The click only records the intent; the activity has to be built from it here for
        // anything to play.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        // Without a surface the player view has nothing to draw on, so the callback is fired by
        // hand before returning.
        surfaceUp(player.findViewById(R.id.activity_video_vvExt));
        return player;
    }

    /**
     * Calls the TextureView's listener directly at 640x360, then idles so the work the view posts
     * in response runs.
     */
    private static void surfaceUp(View videoView) {
        ((TextureView) videoView.findViewById(R.id.vvv_ext_tv)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The video the last player plays, or null when it is not playing. */
    private String playing() {
        // Throws if no player was created yet; a player that exists but is paused or stopped gives
        // null.
        MediaPlayer player = players.get(players.size() - 1);
        if (!player.isPlaying()) return null;
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            // Matches the data source against each Movies file; anything else falls through to the
            // raw source string, so a failed assertion shows what actually played.
            if (shadowOf(player).getDataSource().equals(DataSource.toDataSource(new File(movies, name).getPath()))) return name;
        }
        return shadowOf(player).getDataSource().toString();
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aFolderListsItsVideosAndATapPlaysTheTappedOneThenNextTheFollowing() throws Exception {
        SelectVideoConvert screen = openMovies();
        // Order follows the modification times set in setup: a newest, then b, then c.
        assertEquals(List.of("a.mp4", "b.mp4", "c.mp4"), rows(screen.findViewById(R.id.activity_video_rcView)));

        // Row 1 is b.mp4, so next must move on to c.mp4.
        VideoActivity player = tap(screen, 1);
        assertEquals("b.mp4", playing());
        player.findViewById(R.id.vvv_ext_controller_ivNext).performClick();
        // A zero advance runs the tasks the click posted without moving the clock.
        advance(0);
        assertEquals("c.mp4", playing());
    }

    @Test
    public void theEndOfAVideoFollowsTheLoopTypeTheLoopButtonSets() throws Exception {
        VideoActivity player = tap(openMovies(), 1);
        // With loop type 0 the end of b leads to c.
        advance(VIDEO_MS + 100);
        assertEquals("c.mp4", playing());

        // One press cycles the stored loop type 0 → 1, and at 1 the end of c replays c.
        player.findViewById(R.id.vvv_ext_controller_ivLoop).performClick();
        assertEquals(1, AppPrefs.getInstance2().getLoopTypeVideoPlayer());
        advance(VIDEO_MS + 100);
        assertEquals("c.mp4", playing());

        // A second press gives 2, and at 2 the end of the video leaves nothing playing.
        player.findViewById(R.id.vvv_ext_controller_ivLoop).performClick();
        assertEquals(2, AppPrefs.getInstance2().getLoopTypeVideoPlayer());
        advance(VIDEO_MS + 100);
        assertNull(playing());
    }

    @Test
    public void deletingAVideoRemovesItsFileAndItsRow() throws Exception {
        SelectVideoConvert screen = openMovies();
        RecyclerView list = screen.findViewById(R.id.activity_video_rcView);
        // Row 1's more button opens a popup; its delete item raises a confirm dialog, whose
        // positive button does the delete.
        list.getChildAt(1).findViewById(R.id.activity_video_item_ivMore).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.view_popup_window_video_home_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(0);

        File b = new File(movies, "b.mp4");
        assertFalse(b.exists());
        // The media store row must go too, looked up by its DATA path.
        try (Cursor cursor = screen.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Media.DATA + "=?", new String[]{b.getPath()}, null)) {
            assertEquals(0, cursor.getCount());
        }
        // The list drops b in place and keeps the others in order.
        assertEquals(List.of("a.mp4", "c.mp4"), rows(list));
    }

    @Test
    public void leavingThePlayerFloatsItOnceDrawingOverAppsIsAllowed() throws Exception {
        VideoActivity player = tap(openMovies(), 1);
        // With the permission off, collapse must send the user to the permission screen without
        // starting the service or finishing the player.
        ShadowSettings.setCanDrawOverlays(false);
        player.findViewById(R.id.vvv_ext_controller_ivCollapse).performClick();
        Intent asked = shadowOf(player).getNextStartedActivity();
        assertEquals(RequestDrawPermission.class.getName(), asked.getComponent().getClassName());
        assertNull(shadowOf(player).getNextStartedService());
        assertFalse(player.isFinishing());
        RequestDrawPermission request = Robolectric.buildActivity(RequestDrawPermission.class, asked).setup().get();
        request.findViewById(R.id.activity_request_draw_tvOk).performClick();
        // The screen's OK button leads to the system overlay permission settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(request).getNextStartedActivity().getAction());

        // Once the permission is granted, the same button finishes the player and starts the
        // overlay service with its own intent.
        ShadowSettings.setCanDrawOverlays(true);
        player.findViewById(R.id.vvv_ext_controller_ivCollapse).performClick();
        assertTrue(player.isFinishing());
        Intent floating = shadowOf(player).getNextStartedService();
        assertEquals(OverlayService.class.getName(), floating.getComponent().getClassName());

        // Flags 0 and start id 1; the service must go foreground with notification id 2200.
        ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class, floating).create().startCommand(0, 1);
        assertEquals(2200, shadowOf(service.get()).getLastForegroundNotificationId());
        // Apps targeting Android 12 or later must say whether a PendingIntent is mutable.
        assertTrue(shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).isImmutable());
        View window = null;
        // The floating player is found among the views the service added through its window
        // manager; the last VideoViewExt wins, and if none is found surfaceUp fails on null.
        ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof VideoViewExt) window = view;
        }
        surfaceUp(window);
        // After 1100 ms the floating player must play b.mp4, the video that was open in the full
        // player.
        advance(1100);
        assertEquals("b.mp4", playing());
    }

    @Test
    public void closingTheFullScreenOrFloatingPlayerRightAfterPlaybackStartsDoesNotCrash() throws Exception {
        VideoActivity player = tap(openMovies(), 1);
        player.findViewById(R.id.vvv_ext_controller_ivFullScreen).performClick();
        Intent started = shadowOf(player).getNextStartedActivity();
        assertEquals(VideoFullScreen.class.getName(), started.getComponent().getClassName());
        ActivityController<VideoFullScreen> full = Robolectric.buildActivity(VideoFullScreen.class, started).setup();
        surfaceUp(full.get().findViewById(R.id.activity_video_full_screen_vvExt));
        // Back is pressed and the activity is destroyed right after its surface comes up; the 1000
        // ms advance then runs any delayed work against the destroyed screen.
        full.get().onBackPressed();
        full.pause().stop().destroy();
        advance(1000);

        Intent floating = new Intent(RuntimeEnvironment.getApplication(), OverlayService.class)
                .putExtra("position", 1).putExtra("current", 0);
        // The floating player is created and destroyed at once, with the following advance again
        // running whatever it had posted.
        Robolectric.buildService(OverlayService.class, floating).create().startCommand(0, 1).destroy();
        advance(1000);
    }
}
