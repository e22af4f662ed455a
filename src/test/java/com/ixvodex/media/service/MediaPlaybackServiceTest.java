/*
 * Robolectric tests that drive a real playback service built in setUp over a three-song queue,
 * with each song reported to the player as 3 s long. Each test opens the queue, runs the main
 * looper with advance, then checks the playing state, the current audio id, the queue position and
 * the broadcast actions collected in sent. Songs come from the static DataHolderNew.listMusicById
 * map, which setUp refills before the service is created, so the service finds all three ids.
 * tearDown destroys whichever service controller holds at the end, including one a test rebuilt.
 */
package com.ixvodex.media.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {
    /**
     * Every song lasts 3000 ms, so advancing SONG_MS + 100 passes the end of the song that is
     * playing.
     */
    private static final int SONG_MS = 3000;
    /**
     * Queue index i holds id i + 1, so the id checks below also show the position: index 2 is id
     * 3.
     */
    private static final long[] QUEUE = {1, 2, 3};

    private App app;
    private ServiceController<MediaPlaybackService> controller;
    private MediaPlaybackService service;
    /**
     * Each action the service broadcasts locally, in the order the receiver registered in setUp
     * got it.
     */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        // The map is static and outlives a test, so it is emptied before this test's songs go in.
        DataHolderNew.listMusicById.clear();
        for (long id : QUEUE) {
            AudioData audio = new AudioData();
            audio.setId(id);
            audio.setDisplayName("song " + id);
            audio.setUri("content://media/external/audio/media/" + id);
            DataHolderNew.listMusicById.put(id, audio);
            // As the host would: each song's source is known to the player, 3 s long.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(audio.getUri())),
                    new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
        }
        MediaPlaybackService.Companion actions = MediaPlaybackService.Companion;
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{actions.getActionMetaChanged(), actions.getActionPlayStateChanged(),
                actions.getActionQueueChanged(), actions.getActionRepeatModeChanged(), actions.getActionShuffleModeChanged(),
                actions.getActionPaused(), actions.getActionPlaying(), actions.getActionCompletion(), actions.getActionPositionChanged()}) {
            filter.addAction(action);
        }
        // Local broadcasts reach this receiver through a handler on the main looper, which is why
        // the tests call advance(0) before they read sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, filter);
        controller = Robolectric.buildService(MediaPlaybackService.class).create();
        service = controller.get();
        // Shuffle and repeat are both set to 0, the mode that endOfQueueFollowsTheRepeatMode shows
        // stopping at the last song, so every test starts from the same modes.
        service.setShuffleMode(0);
        service.setRepeatMode(0);
        sent.clear();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Runs main looper tasks due within ms of Robolectric time; advance(0) runs only what is
     * already posted.
     */
    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void queuePlaysPausesAndSkipsWithItsBroadcasts() {
        MediaPlaybackService.Companion actions = MediaPlaybackService.Companion;
        service.openQueue(QUEUE, 0);
        advance(0);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getAudioId());
        assertTrue(sent.contains(actions.getActionQueueChanged()));
        assertTrue(sent.contains(actions.getActionMetaChanged()));
        assertTrue(sent.contains(actions.getActionPlaying()));

        sent.clear();
        service.pause();
        advance(0);
        assertFalse(service.isPlaying());
        assertTrue(sent.contains(actions.getActionPaused()));
        assertTrue(sent.contains(actions.getActionPlayStateChanged()));

        service.play();
        service.next();
        advance(0);
        assertEquals(2, service.getAudioId());
        assertEquals(1, service.getQueuePosition());
        // Two steps back from index 1 go to index 0 and then past the start to index 2, so the id
        // becomes 3.
        service.prev();
        service.prev();
        advance(0);
        assertEquals(3, service.getAudioId());
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfQueueFollowsTheRepeatMode() {
        MediaPlaybackService.Companion actions = MediaPlaybackService.Companion;
        // Starting at the last index with repeat off, the song ends after 3000 ms and nothing
        // follows, so id 3 stays current but is not playing.
        service.openQueue(QUEUE, 2);
        advance(SONG_MS + 100);
        assertFalse(service.isPlaying());
        assertEquals(3, service.getAudioId());
        assertTrue(sent.contains(actions.getActionCompletion()));
        assertTrue(sent.contains(actions.getActionPaused()));

        // Mode 1 plays the same song again once it ends.
        service.setRepeatMode(1);
        service.play();
        advance(SONG_MS + 100);
        assertTrue(service.isPlaying());
        assertEquals(3, service.getAudioId());

        // Mode 2 moves past the last song to the first, id 1, when the song ends.
        service.setRepeatMode(2);
        advance(SONG_MS);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getAudioId());
        assertTrue(sent.contains(actions.getActionRepeatModeChanged()));
    }

    @Test
    public void shuffleNeverRepeatsTheCurrentSong() {
        service.setShuffleMode(1);
        advance(0);
        assertTrue(sent.contains(MediaPlaybackService.Companion.getActionShuffleModeChanged()));
        service.openQueue(QUEUE, 0);
        // Twelve skips through three songs; each must change the id and keep the id equal to QUEUE
        // at the reported position.
        for (int i = 0; i < 12; i++) {
            long before = service.getAudioId();
            service.next();
            assertNotEquals(before, service.getAudioId());
            assertEquals(QUEUE[service.getQueuePosition()], service.getAudioId());
        }
    }

    @Test
    public void removingAnEarlierSongKeepsTheCurrentOnePlaying() {
        service.openQueue(QUEUE, 2);
        advance(1000);
        // What the playing list does when song 1 is deleted: the rest, with the current song's new index.
        service.enqueue(new long[]{2, 3}, 1);
        advance(0);
        assertTrue(service.isPlaying());
        assertEquals(3, service.getAudioId());
        assertEquals(1, service.getQueuePosition());
        // At least 1000 ms played before the change, so a position still at 1000 or more shows the
        // song kept going rather than restarting.
        assertTrue(MediaPlaybackService.getPosition() >= 1000);
    }

    @Test
    public void mediaButtonReachesTheService() {
        service.openQueue(QUEUE, 0);
        advance(0);
        // The receiver is called directly, as the system would call it for a media button.
        RemoteControlReceiver receiver = new RemoteControlReceiver();
        Intent pause = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        // Only a down event is sent here, and it is enough to pause.
        receiver.onReceive(app, pause);
        advance(0);
        assertFalse(service.isPlaying());

        // One press is a down and an up event, and moves one song.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_NEXT)));
        }
        advance(0);
        assertEquals(2, service.getAudioId());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aMediaButtonThatStartsTheServiceWithNoSongToPlayStillPutsItInTheForeground() {
        // The service from setUp is destroyed and the songs are removed, so the next service
        // starts with nothing to play.
        controller.destroy();
        DataHolderNew.listMusicById.clear();
        new RemoteControlReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        // The receiver's start request is taken from the shadow application and passed to a new
        // service, and startCommand delivers it as the system would.
        controller = Robolectric.buildService(MediaPlaybackService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Started by startForegroundService, the service must call startForeground, or the system ends the app.
        assertEquals(1, shadowOf(controller.get()).getLastForegroundNotificationId());
    }

    @Test
    public void notificationButtonReachesTheService() throws Exception {
        service.openQueue(QUEUE, 0);
        Notification notification = null;
        // The art is loaded off the main thread before the notification is posted.
        for (int i = 0; i < 100 && notification == null; i++) {
            advance(0);
            Thread.sleep(50);
            notification = shadowOf(service).getLastForegroundNotification();
        }
        assertNotNull(notification);
        // The test relies on index 2 being next and on index 1, sent while a song plays, pausing
        // it.
        assertEquals(4, notification.actions.length);
        notification.actions[2].actionIntent.send();
        advance(0);
        assertEquals(2, service.getAudioId());
        notification.actions[1].actionIntent.send();
        advance(0);
        assertFalse(service.isPlaying());
    }

    @Test
    public void aHeadsetPluggedInPlaysThePausedSongOnlyWithTheSwitchOn() {
        service.openQueue(QUEUE, 0);
        advance(0);
        service.pause();
        // In ACTION_HEADSET_PLUG, a state extra of 1 means a headset was plugged in.
        Intent plugged = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1);
        app.settings.setAutoPlay(false);
        // A system broadcast, not a local one; Robolectric delivers it on the main looper during
        // advance.
        app.sendBroadcast(plugged);
        advance(0);
        assertFalse(service.isPlaying());

        app.settings.setAutoPlay(true);
        app.sendBroadcast(plugged);
        advance(0);
        assertTrue(service.isPlaying());
    }
}
