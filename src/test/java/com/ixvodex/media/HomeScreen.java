/*
 * Brings up the home screen over a folder of songs the way a first start reaches it. Gives the
 * tests the helpers they share: restarting the app, waiting until it is idle, and finding views
 * and list rows. The constructor's order matters: media, service and playlists are set up in Host
 * before launch, and permissions are granted before the wait for the main fragment.
 */
package com.ixvodex.media;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.app.App;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

import app.concurrent.CachedExecutor;

/**
 * The home screen over a folder of songs, reached as Start reaches it (Host), for the tests of the
 * screens it leads to; they end with Host.shutDown().
 */
public class HomeScreen {
    public final App app = (App) Host.app();
    public MainActivityNew home;

    public HomeScreen(File songs) throws Exception {
        Host.registerMedia(songs);
        Host.provideService();
        Host.ownPlaylists();
        home = Host.launch().get();
        Host.answerPermissions(home, true);
        waitForHome();
    }

    /** The start screen opened again (the permissions stay granted). */
    public void open() {
        home = Host.launch().get();
        waitForHome();
    }

    /** The process ends and the app starts again over the same files and database. */
    public void restart() throws Exception {
        endProcess();
        open();
    }

    /** Ends the process and starts App again, with no screen open and no service bound. */
    public void endProcess() throws Exception {
        // Settles first so no background task is still using the database when it closes; onCreate
        // on the same App then stands in for a fresh process start.
        settle();
        app.database.close();
        Host.shutDown();
        app.onCreate();
        Host.provideService();
    }

    private void waitForHome() {
        // Waits up to 20000 ms for the main fragment's view, then settles so its lists are loaded.
        Host.until(() -> home.mainFragment.getView() != null, 20000);
        settle();
    }

    /** Runs the main looper until it and the app's background threads are idle. */
    public static void settle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) CachedExecutor.INSTANCE.getExecutor();
        ThreadPoolExecutor asyncTasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Stops after 3 quiet rounds in a row or after 1000 rounds. One busy round resets the
        // count, since a finished task can post more work.
        for (int quiet = 0, i = 0; quiet < 3 && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && asyncTasks.getActiveCount() == 0
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            try {
                // The pause lets the background threads run between checks.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static <T extends View> T find(View root, Class<T> type) {
        return Host.find(root, type);
    }

    /** The row of a list, laid out, that shows the text; null when none does. */
    public static View row(RecyclerView list, String text) {
        // An exact 1080 by 5000 layout makes the list bind rows for that area; a row beyond it is
        // not a child and gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        // Searches depth-first through the row; contentEquals also matches styled text by its
        // characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
