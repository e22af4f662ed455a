/*
 * Drives one full start of the app over a real folder and prints the home screen. The media and
 * the service are set up through Host before launch, and the permission request is allowed. It
 * then waits for the home fragment, taps through the first-run screens, walks every pager tab
 * reading its list's rows, and saves the whole window as a PNG. Host.shutDown runs after it, so
 * the process keeps no app state.
 */
package com.ixvodex.media;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixvodex.media.activity.MainActivityNew;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Runs the program with Robolectric as its host over a folder of songs, the way a user starts
 * it: App starts, MainActivityNew is launched, its permission request is allowed, the playback
 * service is bound and the library loaded; then it prints what the home screen lists, tab by
 * tab, and saves the screen as target/start.png. It runs only when a folder is given:
 * <pre>
 *   mvn -B -o test -Dtest=Start -Dstart.folder=/path/to/songs
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @After
    public void shutDown() throws Exception {
        Host.shutDown();
    }

    @Test
    public void start() throws Exception {
        String folder = System.getProperty("start.folder", "");
        // With no folder the test is reported as skipped, not failed.
        Assume.assumeFalse("no -Dstart.folder given", folder.isEmpty());
        File songs = new File(folder).getAbsoluteFile();
        if (!songs.isDirectory()) throw new IllegalArgumentException("not a folder: " + songs);

        Host.registerMedia(songs);
        // The service must be provided before launch, since the activity binds to it as it starts.
        Host.provideService();
        MainActivityNew activity = Host.launch().get();
        Host.answerPermissions(activity, true);
        // The fragment gets 30 s of real time to be added and to have its view, which covers the
        // library load.
        if (!Host.until(() -> activity.mainFragment.isAdded() && activity.mainFragment.getView() != null, 30000)) {
            throw new AssertionError("the home screen did not come up");
        }
        // The first-run policy screen: the user taps Start, then dismisses the hints.
        View start = activity.findViewById(R.id.activity_splash_tvStart);
        if (start.getVisibility() == View.VISIBLE) start.performClick();
        Host.pass(3000);
        View hints = activity.findViewById(R.id.activity_main2_tutorial);
        // Each tap may bring up the next hint, so the taps go on until the hint view is hidden.
        while (hints.getVisibility() == View.VISIBLE) {
            hints.performClick();
            Host.pass(500);
        }

        System.out.println("Home screen over " + songs + ":");
        ViewPager pager = activity.findViewById(R.id.fragment_home_vp);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // No smooth scroll; the 300 ms that follow let the page lay out before its list is
            // read.
            pager.setCurrentItem(i, false);
            Host.pass(300);
            RecyclerView list = Host.find(Host.page(pager, i), RecyclerView.class);
            System.out.println("  " + pager.getAdapter().getPageTitle(i) + ":");
            // A tab without a RecyclerView prints its title alone.
            for (String row : list == null ? java.util.Collections.<String>emptyList() : Host.rows(list)) {
                System.out.println("    " + row);
            }
        }
        pager.setCurrentItem(0, false);
        Host.pass(500);

        // Resolved against the working directory.
        File png = new File("target/start.png").getAbsoluteFile();
        Host.savePng(activity.getWindow().getDecorView(), png);
        System.out.println("Screen saved to " + png);
    }
}
