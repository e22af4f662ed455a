/*
 * Plays a three-song queue through the bound MediaPlaybackService and checks two screens that read
 * from it. setUp fills the static song map with ids 1 to 3, gives every MediaPlayer source a
 * 180000 ms length, binds PlayerManager and opens the queue at song 2. The drive-mode test stores
 * that song as a favourite. The lock-screen test follows next, the lyrics page and an upward swipe
 * that finishes the screen. tearDown shuts the host down so the next test binds again.
 */
package com.ixvodex.media.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixvodex.media.Host;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The player's other screens, over the bound service playing the second of three songs: drive
 * mode and the lock-screen player.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveModeAndLockScreenTest {
    private App app;
    private MediaPlaybackService service;

    @Before
    public void setUp() throws Exception {
        app = (App) Host.app();
        // The map is static, so it is cleared to leave only these three ids.
        DataHolderNew.listMusicById.clear();
        for (long id = 1; id <= 3; id++) {
            AudioData audio = new AudioData();
            audio.setId(id);
            audio.setDisplayName("song " + id);
            audio.setUri("content://media/external/audio/media/" + id);
            DataHolderNew.listMusicById.put(id, audio);
        }
        // The lambda ignores its source, so every song lasts 180000 ms (3 min) with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        Host.provideService();
        PlayerManager.instance.bind(app, app);
        // Runs what the bind posted, so that getService below returns the bound service.
        idle(0);
        service = PlayerManager.instance.getService();
        // Index 1 of ids 1, 2, 3 is id 2, which is why both screens show "song 2".
        service.openQueue(new long[]{1, 2, 3}, 1);
        idle(0);
    }

    @After
    public void tearDown() throws Exception {
        Host.shutDown();
    }

    private static void idle(long ms) {
        // Advances the paused main looper by ms and runs every task that falls due; 0 runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void driveModesFavouriteAddsThePlayingSongToFavourites() {
        DriveModeActivity activity = Robolectric.buildActivity(DriveModeActivity.class).setup().get();
        assertEquals("song 2", text(activity, R.id.activity_drive_mode_tvTitle));

        activity.findViewById(R.id.activity_drive_mode_ivFavorite).performClick();
        // The favourite is stored after the click returns, so Host.until gets 5000 ms for the id
        // list to read "2".
        assertTrue(Host.until(() -> "2".equals(app.database.getFavoriteDao().getFavoriteIds()), 5000));
    }

    @Test
    public void lockScreenShowsTheSongAndClockPlaysNextAndASwipeUpLeaves() {
        FakeLockScreen activity = Robolectric.buildActivity(FakeLockScreen.class).setup().get();
        // A second of looper time lets delayed updates, such as the clock text, run before the
        // checks.
        idle(1000);
        assertEquals("song 2", text(activity, R.id.rotate_album_tvName));
        assertFalse(text(activity, R.id.fake_screen_tvTime).isEmpty());

        activity.findViewById(R.id.btnNext).performClick();
        idle(0);
        assertEquals(3, service.getAudioId());
        assertEquals("song 3", text(activity, R.id.rotate_album_tvName));

        activity.findViewById(R.id.rotate_album_tvLyrics).performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.activity_fl_vp)).getCurrentItem());

        View screen = activity.findViewById(R.id.fake_screen_rlAll);
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 1500, 0));
        // Same x, with y going from 1500 to 100 within 100 ms: a 1400 px upward swipe.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 300, 100, 0));
        assertTrue(activity.isFinishing());
    }
}
