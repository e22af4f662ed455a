/*
 * Sets the sleep timer through the player's dialog and runs the main looper's clock forward to
 * check when playback stops and the home screen opens. setUp puts two songs of fixed length into
 * listMusicById and the shadow media player, binds the playback service, queues both and opens
 * PlayerActivity. The tests then open the timer dialog, tap rows and OK, and advance the clock in
 * steps on either side of the expected stop.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixvodex.media.Host;
import com.ixvodex.media.activity.PlayerActivity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The sleep timer as set from the player, on the clock of the main looper. */
@RunWith(RobolectricTestRunner.class)
// Instrumented, the code reads System.currentTimeMillis from the clock the looper advances.
@Config(instrumentedPackages = {"app.dialog.SleepTimerDialogs", "com.ixvodex.media.app.App", "com.ixvodex.media.activity.PlayerActivity"})
public class SleepTimerDialogsTest {
    private static final long MINUTE = 60 * 1000;
    // The first song ends at 12 minutes, the second plays on past them.
    private static final long[] SONG_MS = {12 * MINUTE, 60 * MINUTE};

    private App app;
    private ActivityController<PlayerActivity> player;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Cleared first, so only the two songs made here can be found by id.
        DataHolderNew.listMusicById.clear();
        for (int i = 0; i < SONG_MS.length; i++) {
            AudioData audio = new AudioData();
            audio.setId(i + 1);
            audio.setUri("content://media/external/audio/media/" + (i + 1));
            DataHolderNew.listMusicById.put((long) i + 1, audio);
            // Registered under the same URI the song plays from, so the shadow player reports the
            // given length and finishes at it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(audio.getUri())),
                    new ShadowMediaPlayer.MediaInfo((int) SONG_MS[i], 0));
        }
        Host.provideService();
        PlayerManager.instance.bind(app, app);
        // Runs the pending main-looper work so the service is bound before a queue is opened on
        // it.
        advance(0);
        // Queues ids 1 and 2 and starts at the first.
        PlayerManager.instance.getService().openQueue(new long[]{1, 2}, 0);
        player = Robolectric.buildActivity(PlayerActivity.class).setup();
        // A user who unticked "stop after the last song" before.
        AppPrefs.getInstance2().setTimerLastOne(false);
        // Applies what the activity and the queue posted, so playback is running when each test
        // begins.
        advance(0);
        assertTrue(MediaPlaybackService.isPlaying());
    }

    @After
    public void tearDown() throws Exception {
        player.pause().stop().destroy();
        Host.shutDown();
    }

    @Test
    public void tenMinutesStopPlaybackAndGoHomeNotBefore() {
        setTimer(R.id.dialog_alarm_10);
        advance(10 * MINUTE - 2000);
        assertTrue(MediaPlaybackService.isPlaying());
        // The player counts down the seconds left, refreshed each second.
        assertTrue(timerLabel().matches(app.getString(R.string.alarm_timer) + ": 0:0[12]"));
        assertFalse(wentHome());

        // At 10 minutes and 1 second the timer has fired.
        advance(3000);
        assertFalse(MediaPlaybackService.isPlaying());
        assertTrue(wentHome());
    }

    @Test
    public void afterTheLastSongStopsWhenThatSongEnds() {
        // Both rows are tapped before OK: stop after the last song, and 10 minutes.
        setTimer(R.id.dialog_alarm_last_one, R.id.dialog_alarm_10);
        advance(10 * MINUTE + 1000);
        // Past the 10 minutes the song still plays, since the stop waits for the current song to
        // end.
        assertTrue(MediaPlaybackService.isPlaying());
        assertEquals(app.getString(R.string.alarm_last_one_timer), timerLabel());

        advance(2 * MINUTE);
        assertFalse(MediaPlaybackService.isPlaying());
        // Still on song 1: at 12 minutes and 1 second the queue did not move on to song 2.
        assertEquals(1, PlayerManager.instance.getService().getAudioId());
        assertTrue(wentHome());
    }

    @Test
    public void aCustomTimerSurvivesReopeningTheDialogAndPressingOk() {
        SleepTimerDialogs.showAlarmDialog(player.get());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_alarm_custom).performClick();
        Dialog custom = ShadowDialog.getLatestDialog();
        ((NumberPicker) custom.findViewById(R.id.dialog_alarm_custom_numberPickerH)).setValue(1);
        custom.findViewById(R.id.dialog_alarm_custom_tvOk).performClick();
        // Reopens the timer dialog and presses OK with no row tapped; the hour set before must
        // still be in force.
        setTimer();

        // Song 2 runs from 12 to 72 minutes, so only the timer can stop playback at the hour.
        advance(60 * MINUTE - 2000);
        assertTrue(MediaPlaybackService.isPlaying());
        advance(3000);
        assertFalse(MediaPlaybackService.isPlaying());
    }

    /** Opens the timer dialog as the player's menu does, taps the rows, then OK. */
    private void setTimer(int... rows) {
        SleepTimerDialogs.showAlarmDialog(player.get());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (int row : rows) {
            dialog.findViewById(row).performClick();
        }
        dialog.findViewById(R.id.dialog_alarm_tvOk).performClick();
    }

    private String timerLabel() {
        return ((TextView) player.get().findViewById(R.id.rotate_album_tvTimer)).getText().toString();
    }

    private boolean wentHome() {
        // Drains every started activity, so a home intent behind other starts is still found, and
        // none is left for a later call.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (started.hasCategory(Intent.CATEGORY_HOME)) return true;
        }
        return false;
    }

    private static void advance(long ms) {
        // Advances the looper's clock and runs every task that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
