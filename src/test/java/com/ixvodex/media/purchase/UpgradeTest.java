/*
 * Robolectric tests of the upgrade purchase and of what the premium flag switches off. Each test
 * runs offline with two WAV songs registered through Host and a fresh playback service, and
 * tearDown shuts all of it down. Ad requests are detected from messages under the MusicPlayer log
 * tag, which setUp clears. One test buys from the upgrade screen, sees the purchase fail and the
 * flag stay unset, and then sees the player request its banner. The other sets the flag and feeds
 * a config that shows ads as eagerly as possible. It then checks the ad row, the drawer, the
 * interstitial and the banner in turn.
 */
package com.ixvodex.media.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.text.StringUtils;

import com.alnolor.base.ads.Banner;
import com.alnolor.base.ads.NativeAdFrame;
import com.alnolor.base.ads.PopupAdManager;
import com.alnolor.base.model.Settings;
import com.ixvodex.media.Host;
import com.ixvodex.media.TestMedia;
import com.ixvodex.media.activity.ArtistActivity;
import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.activity.PlayerActivity;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.view.SongListView;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The upgrade purchase (there is no Play Store here, so billing is unavailable) and what the premium
 * flag turns off: every ad request and the drawer's upgrade row.
 */
@RunWith(RobolectricTestRunner.class)
// Instrumented, so the time the ad code reads follows the test's clock.
@Config(instrumentedPackages = {"com.alnolor.base"})
public class UpgradeTest {
    /** The shipped config with a house app shown as often as it can, and ad rows from the second song on. */
    private String houseConfig() throws Exception {
        // A 32x8 PNG written to the temporary folder serves as the house app's banner and popup
        // image, reached through a file URL.
        File image = folder.newFile("house.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(32, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Each replace only changes the config if the asset holds exactly that text; otherwise
        // that setting stays as shipped, with no error.
        return StringUtils.readAsset(Host.app(), "base.txt")
                .replace("\"start_video_show_thumbai\": 4", "\"start_video_show_thumbai\": 1")
                .replace("\"random_show_thumbai_hdv\": 20", "\"random_show_thumbai_hdv\": 100")
                .replace("\"random_show_popup_hdv\": 20", "\"random_show_popup_hdv\": 100")
                .replace("\"more_apps_popup\": []", "\"more_apps_popup\": [{\"title\": \"House\", \"packagename\": \"org.example.house\","
                        + " \"url_store\": \"market://details?id=org.example.house\", \"banner\": \"file://" + image + "\", \"popup\": \"file://" + image + "\"}]");
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void offline() throws Exception {
        // Network is cut once for the whole class, before any test starts.
        Host.noNetwork();
    }

    @Before
    public void setUp() throws Exception {
        File music = folder.newFolder("Music");
        // Two 31 s songs by the same artist and album, enough for the song list to hold an ad row
        // after the first song.
        TestMedia.writeWav(new File(music, "a.wav"), 31, "Autumn", "Ann", "Nights");
        TestMedia.writeWav(new File(music, "b.wav"), 31, "Blue Moon", "Ann", "Nights");
        Host.registerMedia(folder.getRoot());
        Host.provideService();
        // Clears earlier logs so logged() sees only this test's messages.
        ShadowLog.clear();
    }

    @After
    public void tearDown() throws Exception {
        Host.shutDown();
    }

    // A prefix match: any message under the tag that starts with the given text counts.
    private static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MusicPlayer")) {
            if (item.msg.startsWith(start)) return true;
        }
        return false;
    }

    private static PlayerActivity player() {
        // The connection callbacks do nothing; the bind is there so the player screen finds the
        // service bound.
        PlayerManager.instance.bind(Host.app(), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {}
            public void onServiceDisconnected(ComponentName name) {}
        });
        // Idling delivers the bind before PlayerActivity is built.
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(PlayerActivity.class).setup().get();
    }

    @Test
    public void aPurchaseFromTheUpgradeScreenEndsUnpaidAndThePlayerStillAsksForItsBanner() {
        InAppBillingActivity upgrade = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        upgrade.findViewById(R.id.activity_in_app_billing_ivUpgrade).performClick();
        // Lets the billing response and the toast it causes come through.
        Host.pass(500);
        assertEquals("Purchase Error", ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.getInstance().isPurChase("upgrade_premium"));

        player();
        // Without the flag, the player's banner asks the first network and then the second after
        // the first has no fill, as the two log prefixes show.
        assertTrue("AdMob asked for the banner", logged("load admob banner"));
        assertTrue("IronSource asked after AdMob's no fill", logged("load banner IS"));
    }

    @Test
    public void withThePremiumFlagNoAdIsAskedForAndTheUpgradeRowHides() throws Exception {
        // The flag is set before the config is cached and home is launched, so every ad site sees
        // it from the start.
        Settings.getInstance().setPurchase("upgrade_premium", true);
        Host.cacheConfig(houseConfig());
        MainActivityNew home = Host.launch().get();
        Host.answerPermissions(home, true);
        // Waits up to 20 s for three adapter items: the two songs plus the one ad row.
        assertTrue("songs and their ad row", Host.until(() -> {
            SongListView list = Host.find(home.getWindow().getDecorView(), SongListView.class);
            RecyclerView rows = list == null ? null : Host.find(list, RecyclerView.class);
            return rows != null && rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3;
        }, 20000));
        assertEquals(View.GONE, home.findViewById(R.id.view_slide_menu_upgrade).getVisibility());

        // The ad row asks for nothing however often it is bound.
        SongListView list = Host.find(home.getWindow().getDecorView(), SongListView.class);
        NativeAdFrame row = null;
        // Takes the last item that carries a native ad; if none does, row stays null and the loop
        // below throws.
        for (AudioData item : list.getListAudio()) {
            if (item.getNativeAd() != null) row = item.getNativeAd();
        }
        // Ten binds 100 ms apart, and the frame must still be unloaded afterwards.
        for (int i = 0; i < 10; i++) {
            row.loadAd();
            Host.pass(100);
        }
        assertFalse(row.loaded);

        // Past the popup's delays, a drawer screen opens at once, with no popup before it.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // Drops earlier starts so the next one read is the drawer's.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.view_slide_menu_artist).performClick();
        Host.pass(100);
        assertEquals(ArtistActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // At the next start (an hour on, when the interstitial may load again) none is loaded.
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        // Building a PopupAdManager after the two-hour jump is the point at which an interstitial
        // could load; loadAdmob() must still report true afterwards.
        new PopupAdManager();
        Host.pass(100);
        assertTrue("no interstitial asked for", Settings.getInstance().loadAdmob());

        PlayerActivity player = player();
        Banner banner = player.findViewById(R.id.fragment_player_banner);
        // Polls for up to 2 s and expects no house image to appear in the banner, and no request
        // to either network.
        assertFalse("house banner", Host.until(() -> Host.find(banner, ImageView.class) != null, 2000));
        assertFalse(logged("load admob banner"));
        assertFalse(logged("load banner IS"));
    }
}
