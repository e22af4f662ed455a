/*
 * Drives the home-screen widget providers the way a launcher would, through Robolectric's
 * ShadowAppWidgetManager. createWidget runs a provider and keeps its views, and getViewFor returns
 * the views that clicks are performed on. setUp fills DataHolderNew's static library with songs
 * 1–3 titled "song n" and gives every media source a 180 s duration. Some tests bind and start the
 * service first through playing(). Others leave it unbound and seed the app's saved settings, so a
 * widget tap has to start or restore playback itself.
 */
package com.ixvodex.media.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.ixvodex.media.Host;
import com.ixvodex.media.TestMedia;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.standin.media.MediaStoreProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The home-screen widgets as a launcher shows them: placed, tapped, redrawn by the app.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private App app;
    private ShadowAppWidgetManager launcher;

    @Before
    public void setUp() throws Exception {
        app = (App) Host.app();
        // These lists are static and outlive a test, so they are emptied before the three songs go
        // in; listMusicByFolder is not cleared here.
        DataHolderNew.listMusicById.clear();
        DataHolderNew.listMusicAllSorted.clear();
        for (long id = 1; id <= 3; id++) {
            AudioData audio = new AudioData();
            audio.setId(id);
            audio.setDisplayName("song " + id);
            audio.setUri("content://media/external/audio/media/" + id);
            DataHolderNew.listMusicById.put(id, audio);
            DataHolderNew.listMusicAllSorted.add(audio);
        }
        // MediaInfo(duration, preparationDelay): each source lasts 180000 ms, 3 minutes, and
        // prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        Host.provideService();
        launcher = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void tearDown() throws Exception {
        Host.shutDown();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service bound, playing the library from its first song. */
    private MediaPlaybackService playing() {
        PlayerManager.instance.bind(app, app);
        // Lets the bind callback run, so getService returns the bound service.
        idle();
        MediaPlaybackService service = PlayerManager.instance.getService();
        // Queues ids 1, 2 and 3 and starts at index 0, so "song 1" plays.
        service.openQueue(new long[]{1, 2, 3}, 0);
        idle();
        return service;
    }

    /**
     * Reads the title from the views the shadow currently holds for the widget, which change
     * whenever the provider pushes an update.
     */
    private String title(int widgetId) {
        return ((TextView) launcher.getViewFor(widgetId).findViewById(R.id.widget_tvTitle)).getText().toString();
    }

    @Test
    public void nextPlaysTheNextSongAndTheWidgetRedrawsWithItsTitle() {
        MediaPlaybackService service = playing();
        int widget = launcher.createWidget(Widget41Provider.class, R.layout.widget_41);
        assertEquals("song 1", title(widget));

        launcher.getViewFor(widget).findViewById(R.id.widget_next).performClick();
        // The service's widget update is posted, so the title is read after an idle; the audio id
        // moves from 1 to 2.
        idle();
        assertEquals(2, service.getAudioId());
        assertEquals("song 2", title(widget));
    }

    @Test
    public void withNoServiceBoundTheWidgetShowsTheLastSongAndItsFavouriteAddsIt() {
        // An earlier run's last song; nothing plays and the service is not bound.
        app.settings.setLastAudioId(2);
        int widget = launcher.createWidget(Widget41Provider.class, R.layout.widget_41);
        // With no service, the title "song 2" can only come from the saved last audio id.
        assertNull(PlayerManager.instance.getService());
        assertEquals("song 2", title(widget));

        launcher.getViewFor(widget).findViewById(R.id.widget_favorite).performClick();
        // The favourite is written off the main thread, so the check polls for up to 5000 ms until
        // the stored ids are exactly "2".
        assertTrue(Host.until(() -> "2".equals(app.database.getFavoriteDao().getFavoriteIds()), 5000));
    }

    @Test
    public void playWithNoServiceBoundStartsPlaybackOnceItBinds() throws Exception {
        // What an earlier run left: its last song, out of the whole library, on the widget.
        app.settings.setLastAudioId(2);
        app.settings.setLastFolderId(4);
        // lastAlbumId holds a saved position in ms here; 1500 is 1.5 s, as the asserts on
        // getPosition show.
        app.settings.lastAlbumId = 1500;
        app.currentAudio = DataHolderNew.listMusicById.get(2L);
        int widget = launcher.createWidget(Widget42Provider.class, R.layout.widget_42);
        assertNull(PlayerManager.instance.getService());

        launcher.getViewFor(widget).findViewById(R.id.widget_playPause).performClick();
        // The idle lets the click bind the service and restore the saved song.
        idle();
        MediaPlaybackService service = PlayerManager.instance.getService();
        assertNotNull(service);
        assertEquals(2, service.getAudioId());
        assertTrue(service.isPlaying());
        // At 1500 ms or later, so playback resumed from the saved position rather than from 0.
        assertTrue(MediaPlaybackService.getPosition() >= 1500);
        // Another song starts at its own beginning, so a later restore does not resume it at 1.5 s.
        service.next();
        // The saved position is cleared once another song starts.
        assertEquals(0, app.settings.lastAlbumId);

        // The next start: the saved song, paused at 1.5 s, has left its folder, whose first song plays from its beginning.
        Host.provideService();
        app.settings.setLastAudioId(2);
        app.settings.setLastFolderId(1);
        app.settings.setFolderPath("Rock");
        app.settings.lastAlbumId = 1500;
        // The saved folder "Rock" holds songs 1 and 3 but not the saved song 2, so restoring falls
        // back to the folder's first song.
        DataHolderNew.listMusicByFolder.put("Rock", new ArrayList<>(Arrays.asList(DataHolderNew.listMusicById.get(1L), DataHolderNew.listMusicById.get(3L))));
        app.setPendingAction(0, -1);
        idle();
        // Removed by hand, because setUp does not clear this static map.
        DataHolderNew.listMusicByFolder.remove("Rock");
        assertEquals(1, PlayerManager.instance.getService().getAudioId());
        assertTrue(MediaPlaybackService.isPlaying());
        // Under 1500 ms, so the saved position was not applied to the fallback song.
        assertTrue(MediaPlaybackService.getPosition() < 1500);
    }

    @Test
    @Config(application = Allowed.class)
    public void aTapThatStartsTheAppPlaysOnceTheLibraryHasLoaded() throws Exception {
        // The process starts for the tap: nothing is loaded yet; the saved song is one of the files.
        DataHolderNew.listMusicById.clear();
        // Both lists are emptied, so the library must come from the provider, which blocks until
        // the latch opens.
        DataHolderNew.listMusicAllSorted.clear();
        app.settings.setLastAudioId(1);
        app.settings.setLastFolderId(4);
        app.settings.lastAlbumId = 12970;
        // What the next button that an earlier run drew sends.
        app.sendBroadcast(new Intent(app, Widget42Provider.class).setAction("action_widget_next"));
        // The broadcast brings up the service, but it cannot play before the library has loaded.
        idle();
        MediaPlaybackService service = PlayerManager.instance.getService();
        assertNotNull(service);
        assertFalse(service.isPlaying());

        // Opens the latch, which releases every pending and later SlowDisk query.
        Allowed.disk.countDown();
        assertTrue(Host.until(MediaPlaybackService::isPlaying, 5000));
        // The saved next action runs only after loading, moving from saved song 1 to id 2.
        assertEquals(2, service.getAudioId());
        // The next song starts from its beginning, not at the saved song's 12.97 s.
        assertTrue(MediaPlaybackService.getPosition() < 12970);
    }

    /** The app of a user who allowed its permissions in an earlier run; its library is slow to read. */
    public static class Allowed extends App {
        /**
         * Count 1, shared by the app and its provider; a single countDown opens it for every query
         * after that.
         */
        static final CountDownLatch disk = new CountDownLatch(1);

        @Override
        public void onCreate() {
            // Granted before super.onCreate, so the app starts with the permissions already
            // allowed.
            shadowOf(this).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
            File songs = new File(getCacheDir(), "songs");
            songs.mkdirs();
            try {
                TestMedia.writeWav(new File(songs, "a.wav"), 30, "Amber", "Ann", "Nights");
                TestMedia.writeWav(new File(songs, "b.wav"), 30, "Blue", "Ann", "Nights");
            } catch (Exception e) {
                // onCreate cannot throw checked exceptions, so a failed write is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            MediaStoreProvider.setRoot(songs);
            // Registered before super.onCreate, so the app's first library queries already go
            // through the slow provider.
            Robolectric.setupContentProvider(SlowDisk.class, MediaStore.AUTHORITY);
            super.onCreate();
        }
    }

    /**
     * Each query waits on the latch for up to 10 s and then answers from the parent provider.
     */
    public static class SlowDisk extends MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            try {
                // await's result is ignored, so once 10 s pass the query answers anyway.
                Allowed.disk.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Keeps the interrupt visible to the caller while still answering the query.
                Thread.currentThread().interrupt();
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void tappingARowOfTheQueuePlaysThatSong() {
        MediaPlaybackService service = playing();
        int widget = launcher.createWidget(Widget44Provider.class, R.layout.widget_44);
        ListView list = launcher.getViewFor(widget).findViewById(R.id.widget_lv);
        // The launcher fills the list from the widget's RemoteViewsService, one row a song.
        WidgetRemoteViewsService rows = Robolectric.setupService(WidgetRemoteViewsService.class);
        final RemoteViewsService.RemoteViewsFactory factory = rows.onGetViewFactory(new Intent(app, WidgetRemoteViewsService.class));
        // Loads the factory's rows before getCount is first read.
        factory.onDataSetChanged();
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return factory.getCount();
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                // Item ids come from the factory, so performItemClick passes the id the factory
                // gave row 2.
                return factory.getItemId(position);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                // Marks the row as a child of a widget collection, as a launcher's own list does,
                // so its click fill-in applies to the list's click template.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(parent.getContext(), parent);
            }
        });
        // Without a 600×600 measure and layout the ListView creates no children, and getChildAt(2)
        // would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 600);
        View third = list.getChildAt(2);
        assertEquals("song 3", ((TextView) third.findViewById(R.id.widget_44_item_tvTitle)).getText().toString());

        // Clicking position 2, the third row, should make the service play song 3.
        list.performItemClick(third, 2, list.getItemIdAtPosition(2));
        idle();
        assertEquals(3, service.getAudioId());
    }
}
