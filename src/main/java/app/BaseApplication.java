/*
 * Application subclass that, at process start, stores itself as a static singleton and creates two
 * internal folders. It then touches the settings and billing singletons, starts mobile ads only in
 * the main process, measures the screen and starts analytics. The order matters: instance is set
 * before anything else because BillingManager and ScreenUtils reach the context through
 * getInstance.
 */
package app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alnolor.base.model.Settings;

import java.io.File;
import java.util.List;

import app.util.BillingManager;
import app.util.ScreenUtils;

public class BaseApplication extends Application {
    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }

    public void onSetup() {

    }

    /**
     * Finds this process's name by matching its pid against the running processes, and returns
     * null when no entry matches.
     */
    private String getProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == android.os.Process.myPid()) {
                return process.processName;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        //tạo folder khi mở app
        new File(getFilesDir().getPath() + "/txt/").mkdirs();
        new File(getFilesDir().getPath() + "/img/").mkdirs();

        Settings.getInstance();
        BillingManager.getInstance();

        // init ads
        try {
            // From API 28 a WebView data directory cannot be shared between processes, so a
            // secondary process gets a suffix named after itself and skips ad setup. Any throwable
            // is swallowed so startup continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = getProcessName(this);
                if (!getPackageName().equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                } else {
                    MobileAds.initialize(this);
                }
            } else {
                MobileAds.initialize(this);
            }
        } catch (Throwable e){}

        ScreenUtils.refreshScreenSize();

        // init analytics
        FirebaseAnalytics.getInstance(this);
    }
}
