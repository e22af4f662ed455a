/*
 * Checks the intents that the home activity's slide menu starts for its outward rows, under
 * Robolectric. setUp prepares the host, launches MainActivityNew, answers its permission request
 * and then clears the started-activity queue, so the queue holds only what later taps start. tap
 * clicks a row and pops the next started activity. The single test taps the rows one after
 * another, and each step reads only the intent its own tap started.
 */
package com.ixvodex.media.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixvodex.media.Host;
import com.ixvodex.media.activity.MainActivityNew;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.AppPrefs;

/** The drawer's rows that leave the app: rate, share, feedback mail and the privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class SlideMenuTest {
    private static final String PACKAGE = "com.redplayer.redmusicplayer.musicplayer";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivityNew home;

    /**
     * Runs once for the class, before any setUp launches the activity.
     */
    @BeforeClass
    public static void offline() throws Exception {
        Host.noNetwork();
    }

    @Before
    public void setUp() throws Exception {
        Host.registerMedia(folder.getRoot());
        Host.provideService();
        home = Host.launch().get();
        Host.answerPermissions(home, true);
        // Without this, whatever launching or the permission answer started would come back from
        // the first tap instead of the row's intent.
        shadowOf(home).clearNextStartedActivities();
    }

    @After
    public void tearDown() throws Exception {
        Host.shutDown();
    }

    /**
     * Calls Host.pass(100) before reading, so the returned intent includes what the click starts
     * after it returns; the result is null when nothing started, and callers do not check for
     * that.
     */
    private Intent tap(int row) {
        home.findViewById(row).performClick();
        Host.pass(100);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void rateShareFeedbackAndPolicySendTheirIntents() {
        // Five stars lead to the store page, and no reminder comes any more.
        tap(R.id.view_slide_menu_rate);
        // The rate row shows a dialog rather than an activity, so tap's result is ignored here and
        // the newest dialog is read.
        Dialog rate = ShadowDialog.getLatestDialog();
        View stars = rate.findViewById(R.id.dialog_rate_step1_cl);
        // The point lies 1 px inside the left edge of dialog_rate_step1_iv4, taken in the star
        // container's coordinates, with y at 1.
        float x = rate.findViewById(R.id.dialog_rate_step1_iv4).getX() + 1;
        stars.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 1, 0));
        rate.findViewById(R.id.dialog_rate_step1_tvSubmit).performClick();
        // Read without Host.pass, so the submit click must start the store page synchronously.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=" + PACKAGE, store.getDataString());
        assertEquals(1, AppPrefs.getInstance2().getRateApp());

        // The started intent carries the actual send intent in EXTRA_INTENT, as a chooser does,
        // and the test unwraps it.
        Intent share = tap(R.id.view_slide_menu_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // endsWith, because the shared text puts other words before the store link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=" + PACKAGE));

        // A mail app is installed.
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // Registering the component and a DEFAULT-category mailto filter lets a package-manager
        // lookup for ACTION_SENDTO on a mailto: URI find one match.
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(mail, mailto);
        Intent feedback = tap(R.id.view_slide_menu_feedback);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // The data is the bare scheme; the recipient travels in EXTRA_EMAIL instead.
        assertEquals(Uri.parse("mailto:"), feedback.getData());
        assertArrayEquals(new String[]{"support@appmaker.example"}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Intent policy = tap(R.id.view_slide_menu_policy);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://sdk.appmaker.example/android/apps/policy/apps.php?id=4", policy.getDataString());
    }
}
