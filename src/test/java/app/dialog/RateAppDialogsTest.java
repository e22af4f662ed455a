/*
 * Checks when the rate reminder comes back to the home screen by moving the test clock forward and
 * then pausing and resuming the screen. setUp takes the app past its first start. Each step of the
 * test advances the clock, resumes and taps Later on any dialog that appeared, so the next step
 * starts with it dismissed.
 */
package app.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/** The rate reminder of the home screen. */
@RunWith(RobolectricTestRunner.class)
// Instrumented, so the time the reminder reads follows the test's clock.
@Config(instrumentedPackages = {"app.dialog", "com.alnolor.base"})
public class RateAppDialogsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivityNew> controller;

    @BeforeClass
    public static void offline() throws Exception {
        Host.noNetwork();
        // The test's clock starts at 1970 and is set back there after the test: the app starts
        // at today's date instead, as on a device.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @Before
    public void setUp() throws Exception {
        Host.registerMedia(folder.getRoot());
        Host.provideService();
        controller = Host.launch();
        // The permission request is answered with a grant before the policy screen is passed.
        Host.answerPermissions(controller.get(), true);
        // The first start: the user taps Start on the policy screen.
        controller.get().findViewById(R.id.activity_splash_tvStart).performClick();
        Host.pass(100);
    }

    @After
    public void tearDown() throws Exception {
        Host.shutDown();
    }

    /** Whether the rate dialog comes up when the user returns to the home screen after a while. */
    private boolean remindsAfter(Duration away) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Dialogs shown earlier stay in this list, so only growth past this count marks a new
        // reminder.
        int before = shown.size();
        ShadowSystemClock.advanceBy(away);
        // Pause and resume bring the home screen back to the front, as a user returning to it
        // would.
        controller.pause().resume();
        Host.pass(100);
        if (shown.size() == before) return false;
        Dialog dialog = shown.get(shown.size() - 1);
        assertTrue(dialog.isShowing());
        // Later dismisses the dialog so the next step starts without it.
        dialog.findViewById(R.id.dialog_rate_step1_tvLater).performClick();
        return true;
    }

    @Test
    public void theReminderComesAnHourFourHoursAndADayAfterTheStartAndThenNoMore() {
        // The clock moves by the gaps only. The reminder comes at 60 minutes, then 4 hours after
        // that one, then a day after the second; 30 more days bring none.
        assertFalse(remindsAfter(Duration.ofMinutes(59)));
        assertTrue(remindsAfter(Duration.ofMinutes(1)));
        assertFalse(remindsAfter(Duration.ofHours(4).minusMinutes(1)));
        assertTrue(remindsAfter(Duration.ofMinutes(1)));
        assertFalse(remindsAfter(Duration.ofDays(1).minusMinutes(1)));
        assertTrue(remindsAfter(Duration.ofMinutes(1)));
        assertFalse(remindsAfter(Duration.ofDays(30)));
    }
}
