/*
 * Builds the world the player tests need, in a fixed order: the app's settings, favourites and
 * playlists reloaded from this test's database; n songs put straight into DataHolderNew's lists,
 * each with a 3 s media info; then the service provided by Host and bound through PlayerManager.
 * idle and await move the paused main looper by hand, allowTap and drag act as the user, and
 * destroy must end each test.
 */
package com.ixvodex.media;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.concurrent.ImageUtils;

import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.model.AppSettings;
import com.ixvodex.media.setting.model.Favorite;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The player screens' world: songs 1..n ("Song i" by "Artist i", 3 s each) in the library, the
 * playback service (Host's) bound through PlayerManager, and the app's caches loaded from this
 * test's database as App's start loads them.
 */
public class PlayerFixture {
    /**
     * The length in ms given to every song's media info below.
     */
    public static final int SONG_MS = 3000;

    public final App app;
    public final MediaPlaybackService service;

    public PlayerFixture(int songs) throws Exception {
        // Frames run only as the test moves the clock; a spinning disc would otherwise move it.
        ShadowChoreographer.setPaused(true);
        app = (App) RuntimeEnvironment.getApplication();
        // The settings, favourites and playlists are loaded once a process; a test is a new start.
        clear(AppSettings.class, "instance", "store");
        clear(Favorite.class, "favorites");
        app.settings = AppSettings.getInstance(app.database.getSettingDao());
        Favorite.load(app.database.getPlaylistDao());
        // Playlists go through Host, which keeps this app's own list and reloads only one left by
        // an earlier app.
        Host.ownPlaylists();

        // The library is set directly rather than scanned: both lists are emptied so that songs
        // from an earlier test do not remain, then filled with ids 1..n in order; songs = 0 leaves
        // them empty.
        DataHolderNew.listMusicById.clear();
        DataHolderNew.listMusicAllSorted.clear();
        for (long id = 1; id <= songs; id++) {
            AudioData audio = new AudioData();
            audio.setId(id);
            audio.setDisplayName("Song " + id);
            audio.setArtist("Artist " + id);
            audio.setUri("content://media/external/audio/media/" + id);
            DataHolderNew.listMusicById.put(id, audio);
            DataHolderNew.listMusicAllSorted.add(audio);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(audio.getUri())),
                    new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
        }
        // The service is provided before bind, so that the bind below is handed its binder.
        Host.provideService();
        // The connection's callbacks are empty; the service is read from PlayerManager once the
        // binding has been delivered.
        PlayerManager.instance.bind(app, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
        // The binding is delivered through the main looper, so one idle is needed before
        // getService returns it.
        idle(0);
        service = PlayerManager.instance.getService();
    }

    private static void clear(Class<?> owner, String... fields) throws Exception {
        for (String name : fields) {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // Every field named here is static, so null is both the owner and the value written.
            field.set(null, null);
        }
    }

    /** Next and previous take one tap a second of real time; this lets the next tap through. */
    public static void allowTap() throws Exception {
        Field field = ImageUtils.class.getDeclaredField("lastRunSecond");
        field.setAccessible(true);
        // Zero stands in for the last tap time, passed as a Long that the reflective set unboxes
        // into the long field.
        field.set(null, 0L);
    }

    /** Drags a queue row by its handle, a quarter row at a time, to the place of row `to`. */
    public void drag(RecyclerView list, int from, int to) {
        // Half a second first, so the list is laid out and the row at from has a view holder; a
        // row that is not attached makes findViewHolderForAdapterPosition return null.
        idle(500);
        View row = list.findViewHolderForAdapterPosition(from).itemView;
        Rect handle = new Rect();
        row.findViewById(R.id.activity_playing_list_item_ivDrag).getDrawingRect(handle);
        // The handle's rect is turned into the list's coordinates, since the touch events are
        // dispatched to the list.
        list.offsetDescendantRectToMyCoords(row.findViewById(R.id.activity_playing_list_item_ivDrag), handle);
        long start = SystemClock.uptimeMillis();
        float x = handle.exactCenterX();
        float y = handle.exactCenterY();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves per row plus two: dragging from 3 to 1 makes 10 moves of a quarter row
        // upwards, two and a half rows in all. Every event shares the down time start.
        for (int step = 1; step <= 4 * Math.abs(to - from) + 2; step++) {
            y += Math.signum(to - from) * row.getHeight() / 4f;
            list.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            // Each move is followed by 100 ms of looper time, so the list's drag handling sees
            // each step on frames of its own.
            idle(100);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    public void idle(long ms) {
        // A frame at a time: what a task asks for (a layout, a broadcast) happens within the span.
        shadowOf(Looper.getMainLooper()).idle();
        // The clock then moves in 16 ms steps, the last one shorter: idle(40) moves 16, 16 and 8
        // ms, and idle(0) does not move it at all.
        for (long left = ms; left > 0; left -= 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, left)));
        }
    }

    /** Waits up to 2 s for a background write (the settings and playlists save off the main thread). */
    public void await(Callable<Boolean> done) throws Exception {
        // Up to 200 rounds of a 10 ms sleep and a looper idle; it stops as soon as done is true
        // and returns quietly after the last round, so the caller must assert the result itself.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    public void destroy() throws Exception {
        Host.shutDown();
        // Frames are unpaused after the shutdown, so later tests in the JVM run them with the
        // clock again.
        ShadowChoreographer.setPaused(false);
    }
}
