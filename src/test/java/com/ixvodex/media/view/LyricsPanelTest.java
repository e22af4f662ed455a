/*
 * Drives the lyrics page of PlayerActivity against a MediaPlaybackService that is built directly
 * and bound through PlayerManager. Three songs are registered in DataHolderNew, with paths
 * pointing into a temporary folder. lyricsOf plays one song, opens the player on its lyrics page
 * once, and polls until the panel shows text. Each test writes lyric files beside a song, or goes
 * through EditLyrics or LyricsWebview, and then reads what the panel shows for that song. A song
 * with nothing beside it gets the no-lyrics message.
 */
package com.ixvodex.media.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.ixvodex.media.activity.EditLyrics;
import com.ixvodex.media.activity.LyricsWebview;
import com.ixvodex.media.activity.PlayerActivity;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.dialog.AppPrefs;

/** The lyrics page of the player: files beside the song, and lyrics edited or copied from the web search. */
@RunWith(RobolectricTestRunner.class)
public class LyricsPanelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private App app;
    private ServiceController<MediaPlaybackService> service;
    private ActivityController<PlayerActivity> player;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // The map is static; clearing it keeps songs from an earlier test out of the player's
        // lookups.
        DataHolderNew.listMusicById.clear();
        song(1, "Song A", "a");
        song(2, "Song B", "b");
        song(3, "Song C", "c");
        service = Robolectric.buildService(MediaPlaybackService.class).create();
        // Registers the created service's binder for bindService, so the bind below connects
        // PlayerManager to this very instance, the one that tearDown destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), service.get().onBind(new Intent()));
        PlayerManager.instance.bind(app, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {}
            public void onServiceDisconnected(ComponentName name) {}
        });
        // Delivers the bind's connection on the main looper before any test uses the service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        if (player != null) player.pause().stop().destroy();
        service.destroy();
    }

    private void song(long id, String title, String file) {
        // Only the path is read for lyrics; the player is told the song's length below.
        File wav = new File(folder.getRoot(), file + ".wav");
        AudioData audio = new AudioData();
        audio.setId(id);
        audio.setDisplayName(title);
        audio.setArtist("Band");
        audio.setData(wav.getPath());
        audio.setUri("content://media/external/audio/media/" + id);
        DataHolderNew.listMusicById.put(id, audio);
        // Tells the shadow media player that the song's URI holds 60000 ms of audio and prepares
        // with no delay, so playing it needs no file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(audio.getUri())),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Plays the song and shows the player's lyrics page; returns its text once the lookup ends. */
    private String lyricsOf(long id) throws Exception {
        // A queue of only this song, starting at index 0.
        service.get().openQueue(new long[]{id}, 0);
        // The activity is built once per test, so later calls switch songs under the same page;
        // page 3 of the pager is the lyrics page.
        if (player == null) {
            player = Robolectric.buildActivity(PlayerActivity.class).setup();
            ((ViewPager) player.get().findViewById(R.id.informationPager)).setCurrentItem(3);
        }
        // The web sources fail at once without a network; the deadline allows for a slow resolver.
        long deadline = System.currentTimeMillis() + 60000;
        TextView text = null;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            text = player.get().findViewById(R.id.lyrics_panel_tvLyrics);
            // An empty text means the lookup has not ended; looping stops at the first nonempty
            // text or at the deadline.
            if (text != null && text.getText().length() > 0) break;
            Thread.sleep(20);
        }
        return text.getText().toString();
    }

    @Test
    public void lrcLinesShowWithoutTimeTagsAndTxtWinsOverLrc() throws Exception {
        write("a.lrc", "[ar:Band]\n[00:01.00]First line\n[00:03.50][00:05.00]Chorus\n[00:02.00]Second line\n");
        write("b.lrc", "[00:01.00]Timed words\n");
        write("b.txt", "Plain words");
        // The [ar:Band] tag line is dropped, lines are ordered by time (1.00, 2.00, 3.50, 5.00),
        // and a line with two time tags appears once per tag; the panel text starts and ends with
        // a newline.
        assertEquals("\nFirst line\nSecond line\nChorus\nChorus\n", lyricsOf(1));
        // Song B has both files, and the text of its .txt file is what shows.
        assertEquals("\nPlain words\n", lyricsOf(2));
    }

    @Test
    public void editedLyricsShowTheNextTimeTheSongPlays() throws Exception {
        // Nothing beside the song, no cache, and no network: the panel says so.
        assertEquals(app.getString(R.string.lyrics_panel_no_lyrics), lyricsOf(3).trim());
        player.get().findViewById(R.id.lyrics_panel_bottom_bar_edit).performClick();
        Intent edit = shadowOf(player.get()).getNextStartedActivity();
        assertEquals(EditLyrics.class.getName(), edit.getComponent().getClassName());

        EditLyrics editor = Robolectric.buildActivity(EditLyrics.class, edit).setup().get();
        // Read before the increase button is tapped, so the size checked at the end is exactly one
        // step larger.
        int size = AppPrefs.getInstance2().getLyricTextSize();
        editor.findViewById(R.id.activity_edit_lyrics_actionbar_ivIncrease).performClick();
        ((TextView) editor.findViewById(R.id.activity_edit_lyrics_et)).setText("My own words");
        // Save asks for confirmation, and the dialog's positive button then stores the words and
        // finishes the editor.
        editor.findViewById(R.id.activity_edit_lyrics_actionbar_tvSave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());

        assertEquals("\nMy own words\n", lyricsOf(3));
        TextView text = player.get().findViewById(R.id.lyrics_panel_tvLyrics);
        // The panel uses the size the editor raised: size + 1 in sp, converted to pixels with the
        // display metrics.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size + 1, app.getResources().getDisplayMetrics()), text.getTextSize(), 0.01);
    }

    @Test
    public void textCopiedFromTheWebSearchIsSavedAsTheLyrics() throws Exception {
        lyricsOf(3);
        // The search button asks for confirmation before anything starts.
        player.get().findViewById(R.id.lyrics_panel_bottom_bar_search).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent search = shadowOf(player.get()).getNextStartedActivity();
        assertEquals("Song C", search.getStringExtra("q"));

        LyricsWebview web = Robolectric.buildActivity(LyricsWebview.class, search).setup().get();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "Copied words"));
        shadowOf(Looper.getMainLooper()).idle();
        // Yes saves the text now on the clipboard as the song's lyrics and finishes the page.
        web.findViewById(R.id.lyrics_webivew_help2_tvYes).performClick();
        assertTrue(web.isFinishing());
        // Song C had nothing before; the panel now shows the copied words.
        assertEquals("\nCopied words\n", lyricsOf(3));
    }
}
