/*
 * Tests of the remote config, run with the network cut once for the whole class and with a fresh
 * Host per test (media in a temporary folder, service provided, shut down afterwards). A served
 * config is the shipped asset base.txt with a few exact string replacements, so only the fields
 * under test differ from what ships. Each test then launches the home screen and follows the
 * dialog, drawer row or splash popup that the served values bring, down to the intent each one
 * starts.
 */
package com.ixvodex.media.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alnolor.base.activity.MoreAppActivity;
import com.alnolor.base.model.BaseConfig;
import com.ixvodex.media.Host;
import com.ixvodex.media.view.MoreAppItemView;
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
import org.robolectric.shadows.ShadowDialog;

import app.concurrent.TutorialManager;
import app.text.StringUtils;

/**
 * The remote config: without its server the shipped one applies; what the server answers brings
 * the update dialog and the promoted apps of the drawer and of the splash popup.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void offline() throws Exception {
        // Runs once before any test, so no test fetches a real config; with nothing served, the
        // app falls back to the shipped one.
        Host.noNetwork();
    }

    @Before
    public void setUp() throws Exception {
        Host.registerMedia(folder.getRoot());
        Host.provideService();
    }

    @After
    public void tearDown() throws Exception {
        Host.shutDown();
    }

    private static String shipped() {
        // Tests edit this text rather than write a config from scratch. A replace must match its
        // exact spacing, such as "\"status\": 0"; one that finds nothing leaves the text
        // unchanged, and the test fails later, at its assertions.
        return StringUtils.readAsset(Host.app(), "base.txt");
    }

    private static String app(String title, String packageName) {
        // One promoted-app entry with the keys title, description, packagename and button_name;
        // the arguments are pasted in unescaped, so they must hold no quote or backslash.
        return "{\"title\": \"" + title + "\", \"description\": \"Try it\", \"packagename\": \"" + packageName + "\", \"button_name\": \"Get\"}";
    }

    @Test
    public void withoutItsServerTheAppRunsOnTheShippedConfig() {
        BaseConfig config = BaseConfig.getInstance();
        // Placeholder values of the shipped config: a banner id to fill in, banner and popup ads
        // on, update status 0, and an empty more_apps list.
        assertEquals("YOUR_ADMOB_BANNER_ID", config.getKey().getAdmob().getBanner());
        assertTrue(config.getConfig_ads().getAdmobConfig().showBanner());
        assertTrue(config.getConfig_ads().getAdmobConfig().showPopup());
        assertEquals(0, config.getUpdate().getStatus());
        assertEquals(0, config.getMore_apps().size());
    }

    @Test
    public void anUpdateTheServerAnnouncesIsOfferedAndOpensItsStorePage() throws Exception {
        // Only three fields change: status 0 becomes 2, and the empty title and url_store get
        // values that the dialog and its button are then checked against.
        Host.serveConfig(shipped().replace("\"status\": 0", "\"status\": 2")
                .replace("\"title\": \"\"", "\"title\": \"New version\"")
                .replace("\"url_store\": \"\"", "\"url_store\": \"market://details?id=org.example.player\""));
        MainActivityNew home = Host.launch().get();
        // The config arrives asynchronously, so the dialog is polled for for up to 5 seconds
        // instead of expected at once.
        assertTrue("update offered", Host.until(() -> ShadowDialog.getShownDialogs().size() == 1, 5000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("New version", shadowOf(dialog).getTitle().toString());
        // With status 2 the dialog cannot be dismissed by back or an outside touch; the user has
        // to press one of its buttons.
        assertFalse("status 2 must be answered", shadowOf(dialog).isCancelable());
        // Clears the starts made while launching, so the next started activity is the one the
        // positive button fires.
        shadowOf(home).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pass(100);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.example.player", store.getDataString());
    }

    @Test
    public void theServersAppsShowInTheDrawerAndTheSplashPopupAndOpenTheirStorePage() throws Exception {
        // Each list feeds a different place: more_apps_popup holds Drums, which shows as a drawer
        // row, and list_popup_home_music holds Karaoke, which shows in the popup after the splash
        // screen.
        Host.serveConfig(shipped().replace("\"more_apps_popup\": []", "\"more_apps_popup\": [" + app("Drums", "org.example.drums") + "]")
                .replace("\"list_popup_home_music\": []", "\"list_popup_home_music\": [" + app("Karaoke", "org.example.karaoke") + "]"));
        // The user has seen the hints of the home screen on an earlier start.
        TutorialManager.getInstance().setShown("home_menu");
        TutorialManager.getInstance().setShown("home_search");
        MainActivityNew home = Host.launch().get();
        // Permissions are granted here; the drawer row is polled for for up to 10 seconds after
        // this.
        Host.answerPermissions(home, true);
        assertTrue("drawer row", Host.until(() -> Host.find(home.findViewById(R.id.activity_main2_rlMenu), MoreAppItemView.class) != null, 10000));

        // The splash start button leads to the popup 2.5 seconds later, as a started
        // MoreAppActivity whose intent is then used to build it here.
        home.findViewById(R.id.activity_splash_tvStart).performClick();
        Host.pass(2500);
        Intent popup = shadowOf(home).getNextStartedActivity();
        assertEquals(MoreAppActivity.class.getName(), popup.getComponent().getClassName());
        MoreAppActivity karaoke = Robolectric.buildActivity(MoreAppActivity.class, popup).setup().get();
        assertEquals("Karaoke", ((TextView) karaoke.findViewById(R.id.title)).getText().toString());
        karaoke.findViewById(R.id.button).performClick();
        assertEquals("market://details?id=org.example.karaoke", shadowOf(karaoke).getNextStartedActivity().getDataString());
        // The popup's button opens the store page of its package and closes the popup.
        assertTrue(karaoke.isFinishing());

        View row = Host.find(home.findViewById(R.id.activity_main2_rlMenu), MoreAppItemView.class);
        row.findViewById(R.id.more_app_item_all).performClick();
        Intent drums = shadowOf(home).getNextStartedActivity();
        assertEquals(MoreAppActivity.class.getName(), drums.getComponent().getClassName());
        // The drawer row does not open the store itself; it hands the whole entry, as the
        // serializable extra "more_app", to the same popup activity.
        assertEquals("Drums", ((BaseConfig.more_apps) drums.getSerializableExtra("more_app")).getTitle());
    }
}
