/*
 * Checks that a promoted app from the cached config appears in the player's banner and in the
 * popup that comes before a drawer screen, and that tapping either opens the app's store page.
 * setUp writes a small PNG and points the house app's banner and popup at it through file URLs. It
 * then caches an altered copy of the shipped config. Each test opens a screen, waits until the
 * image has loaded, taps it and reads the next started activity.
 */
package com.alnolor.base.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ImageView;

import com.ixvodex.media.Host;
import com.ixvodex.media.activity.ArtistActivity;
import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.activity.PlayerActivity;
import com.ixvodex.media.service.PlayerManager;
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
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.text.StringUtils;

/**
 * The house ads of the config: the player's banner and the popup before a drawer screen show a
 * promoted app when the config's share for them comes up, and open its store page.
 */
@RunWith(RobolectricTestRunner.class)
// Instrumented, so the time the ad code reads follows the test's clock.
@Config(instrumentedPackages = {"com.alnolor.base"})
public class HouseAdsTest {
    private static final String STORE = "market://details?id=org.example.house";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void offline() throws Exception {
        Host.noNetwork();
    }

    @Before
    public void setUp() throws Exception {
        File image = folder.newFile("house.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 32 by 8 image is enough for a drawable to load from the file.
            Bitmap.createBitmap(32, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The shipped config, with a house app whose ads show every time.
        Host.cacheConfig(StringUtils.readAsset(Host.app(), "base.txt")
                .replace("\"random_show_thumbai_hdv\": 20", "\"random_show_thumbai_hdv\": 100")
                .replace("\"random_show_popup_hdv\": 20", "\"random_show_popup_hdv\": 100")
                .replace("\"more_apps_popup\": []", "\"more_apps_popup\": [{\"title\": \"House\", \"packagename\": \"org.example.house\","
                        + " \"url_store\": \"" + STORE + "\", \"banner\": \"file://" + image + "\", \"popup\": \"file://" + image + "\"}]"));
        Host.registerMedia(folder.newFolder("Music"));
        Host.provideService();
    }

    @After
    public void tearDown() throws Exception {
        Host.shutDown();
    }

    private static void assertOpensStore(Activity from) {
        Intent store = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
    }

    @Test
    public void thePlayerBannerShowsTheHouseBannerAndOpensItsStorePage() {
        // The connection's callbacks do nothing; binding only makes the service available before
        // the player screen opens.
        PlayerManager.instance.bind(Host.app(), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {}
            public void onServiceDisconnected(ComponentName name) {}
        });
        // Lets the bind complete before the activity is built.
        shadowOf(Looper.getMainLooper()).idle();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        Banner banner = player.findViewById(R.id.fragment_player_banner);
        // The image may arrive after the activity is set up, so the check polls for up to 5000 ms
        // for an ImageView that has a drawable.
        assertTrue("house banner shown", Host.until(() -> {
            ImageView image = Host.find(banner, ImageView.class);
            return image != null && image.getDrawable() != null;
        }, 5000));
        // The click goes to the banner itself, not to the image inside it.
        banner.performClick();
        assertOpensStore(player);
    }

    @Test
    public void aDrawerScreenOpensAfterTheHousePopupBeforeIt() {
        MainActivityNew home = Host.launch().get();
        Host.answerPermissions(home, true);
        // Past the popup's delays after the start and after the last popup.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        home.findViewById(R.id.view_slide_menu_artist).performClick();
        Host.pass(100);
        Intent popup = shadowOf(home).getNextStartedActivity();
        // The drawer item starts the popup first, not ArtistActivity.
        assertEquals(MoreAppsPopupActivity.class.getName(), popup.getComponent().getClassName());

        // Built from the intent home started, as the system would build it.
        MoreAppsPopupActivity house = Robolectric.buildActivity(MoreAppsPopupActivity.class, popup).setup().get();
        ImageView image = house.findViewById(R.id.img_popup);
        assertTrue("house popup shown", Host.until(() -> image.getDrawable() != null, 5000));
        image.performClick();
        assertOpensStore(house);

        // Returning a result to home, as closing the popup does, lets home go on to the screen
        // that was asked for.
        shadowOf(home).receiveResult(popup, Activity.RESULT_CANCELED, null);
        Host.pass(100);
        // Only now is ArtistActivity started, so the drawer screen waits for the popup's result.
        assertEquals(ArtistActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
