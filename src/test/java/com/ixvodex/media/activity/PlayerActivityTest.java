/*
 * Checks PlayerActivity against a PlayerFixture of three songs, with the queue opened at the first
 * song and the screen given 500 ms to show it. Clicks are followed by advancing the fixture's
 * clock, so song changes, song ends and the visualizer's updates all happen on that clock.
 * Database writes are awaited with player.await. The tests also read the repeat and shuffle modes
 * of the AppSettings instance and the private static visualizer of PlaybackUtils, which is fed
 * through a shadow only in the spectrum test.
 */
package com.ixvodex.media.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.widget.ImageView;
import android.widget.TextView;


import com.ixvodex.media.PlayerFixture;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlaybackUtils;
import com.ixvodex.media.setting.model.AppSettings;
import com.ixvodex.media.setting.model.Favorite;
import com.ixvodex.media.view.VisualizerFakePlayer;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVisualizer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private PlayerFixture player;
    private MediaPlaybackService service;
    private PlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        player = new PlayerFixture(3);
        service = player.service;
        // Ids 1, 2, 3 starting from position 0, so Song 1 plays first.
        service.openQueue(new long[]{1, 2, 3}, 0);
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        player.idle(500);
    }

    @After
    public void tearDown() throws Exception {
        player.destroy();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePlayingSongAndFollowsNextAndPrevious() throws Exception {
        assertEquals("Song 1", text(R.id.rotate_album_tvName));
        // The artist line ends with a trailing " >".
        assertEquals("Artist 1 >", text(R.id.rotate_album_tvArtist));

        // allowTap comes before every button tap, including the two back-to-back previous taps
        // below.
        PlayerFixture.allowTap();
        activity.findViewById(R.id.btnNext).performClick();
        player.idle(100);
        assertEquals(2, service.getAudioId());
        assertEquals("Song 2", text(R.id.rotate_album_tvName));
        assertEquals("Artist 2 >", text(R.id.rotate_album_tvArtist));

        PlayerFixture.allowTap();
        activity.findViewById(R.id.btnPrev).performClick();
        PlayerFixture.allowTap();
        activity.findViewById(R.id.btnPrev).performClick();
        player.idle(100);
        // From id 2, two previous taps go to 1 and then wrap around to the last song, 3.
        assertEquals(3, service.getAudioId());
        assertEquals("Song 3", text(R.id.rotate_album_tvName));
        assertTrue(service.isPlaying());
        // Each song shown gets its listen row in the favourite table.
        List<Long> listened = new ArrayList<>();
        for (Favorite row : activity.app.database.getPlaylistDao().getAll()) {
            listened.add(row.getId());
        }
        // The rows come back in the order the songs were shown.
        assertEquals(List.of(1L, 2L, 3L), listened);
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheServiceAndTheStoredModes() throws Exception {
        // getInstance(null) gives the settings instance that the buttons change, and its fields
        // are read directly below.
        AppSettings stored = AppSettings.getInstance(null);
        // Position 2 is the last song, id 3.
        service.playAt(2);
        player.idle(100);
        // Stored: repeat 2 (all), shuffle off. Repeat goes off; shuffled, the last song is followed.
        activity.findViewById(R.id.fragment_player_ivRepeat).performClick();
        activity.findViewById(R.id.fragment_player_ivShuffle).performClick();
        assertEquals(0, stored.repeatMode);
        assertEquals(1, stored.shuffleMode);
        endSong();
        assertTrue(service.isPlaying());
        assertNotEquals(3, service.getAudioId());

        // Not shuffled and without repeat, playback stops after the last song.
        service.playAt(2);
        player.idle(100);
        // A second shuffle tap turns shuffle back off.
        activity.findViewById(R.id.fragment_player_ivShuffle).performClick();
        assertEquals(0, stored.shuffleMode);
        endSong();
        assertFalse(service.isPlaying());

        // Repeat one plays the song again.
        activity.findViewById(R.id.fragment_player_ivRepeat).performClick();
        // Over the two repeat taps in this test, the repeat mode cycles 2, then 0, then 1.
        assertEquals(1, stored.repeatMode);
        // Playback stopped after the last song, so play starts it again before its end is reached
        // once more.
        service.play();
        endSong();
        assertTrue(service.isPlaying());
        assertEquals(3, service.getAudioId());

        // The settings row is written after the taps return, so wait for it before comparing.
        player.await(() -> activity.app.database.getSettingDao().load().repeatMode == 1);
        assertEquals(1, activity.app.database.getSettingDao().load().repeatMode);
        assertEquals(0, activity.app.database.getSettingDao().load().shuffleMode);
    }

    private void endSong() {
        // Half a second past the song's length, so its end has been handled.
        player.idle(PlayerFixture.SONG_MS + 500);
    }

    @Test
    public void favouriteButtonAddsTheSongAndASecondPressTakesItOut() throws Exception {
        ImageView favourite = activity.findViewById(R.id.rotate_album_ivFavorite);
        favourite.performClick();
        // The icon changes at once, while the database write is awaited.
        assertEquals(R.drawable.icon_favorited, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        player.await(() -> "1".equals(activity.app.database.getFavoriteDao().getFavoriteIds()));
        assertEquals("1", activity.app.database.getFavoriteDao().getFavoriteIds());

        favourite.performClick();
        assertEquals(R.drawable.icon_favorite, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        player.await(() -> "".equals(activity.app.database.getFavoriteDao().getFavoriteIds()));
        // With no favourites, the ids read as an empty string.
        assertEquals("", activity.app.database.getFavoriteDao().getFavoriteIds());
    }

    /**
     * The capture-size shadow applies only to this test.
     */
    @Test
    @Config(shadows = SessionVisualizer.class)
    public void theAlbumPageBarsFollowThePlayingSessionsSpectrum() throws Exception {
        // The screen opens on the album page: the bars show without a swipe.
        VisualizerFakePlayer view = activity.findViewById(R.id.vsFakePlayer);
        // Reads the private static visualizer of PlaybackUtils by reflection; get(null) works
        // because the field is static.
        Field session = PlaybackUtils.class.getDeclaredField("visualizer");
        session.setAccessible(true);
        // Its shadow lets the test choose what getFft returns.
        ShadowVisualizer source = Shadow.extract(session.get(null));

        List<Float> low = bars(view, source, 0, 64);
        List<Float> high = bars(view, source, 64, 128);
        assertEquals(32, low.size());
        // Loud bins 0 to 63 light the first bar and leave the last at 0, and bins 64 to 127 do the
        // opposite.
        assertTrue(low.get(0) > 0 && low.get(31) == 0);
        assertTrue(high.get(0) == 0 && high.get(31) > 0);
        // Paused or silent, the session's FFT is all zeros.
        assertEquals(Collections.nCopies(32, 0f), bars(view, source, 0, 0));
    }

    /** The bar heights drawn after the session's FFT has loud bins from..to, the rest silent. */
    private List<Float> bars(VisualizerFakePlayer view, ShadowVisualizer source, int from, int to) {
        source.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // The array is zeroed first. Then, for each loud bin k, byte 2k (the real part of
                // bin k in the Visualizer FFT layout) is set to 100.
                Arrays.fill(fft, (byte) 0);
                for (int bin = from; bin < to; bin++) fft[2 * bin] = 100;
                return Visualizer.SUCCESS;
            }
        });
        // 100 ms on the fixture's clock lets the view take up the new FFT before it draws.
        player.idle(100);
        List<Float> heights = new ArrayList<>();
        // A Canvas that records startY minus stopY of each drawLine call as one bar's height, in
        // draw order.
        view.draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                heights.add(startY - stopY);
            }
        });
        return heights;
    }

    /** The device's capture sizes, which Robolectric's Visualizer leaves out. */
    @Implements(Visualizer.class)
    public static class SessionVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // A minimum of 128 and a maximum of 1024 bytes, in the order
            // Visualizer.getCaptureSizeRange returns them.
            return new int[]{128, 1024};
        }
    }
}
