package com.ixvodex.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnolor.base.ads.Banner;
import com.alnolor.base.ads.PopupAdManager;
import com.alnolor.base.model.BaseConfig;
import com.alnolor.base.model.Settings;
import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.app.App;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.model.AppSettings;
import com.ixvodex.media.setting.model.Playlist;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.standin.media.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.concurrent.ImageUtils;
import app.concurrent.TutorialManager;
import app.dialog.AppPrefs;
import app.util.BillingManager;
import app.util.ScreenUtils;

/**
 * What the device does around the program when it runs in Robolectric: the media provider over a
 * folder, media info for the player, the playback service behind bindService, a user granting or
 * refusing permissions and tapping, and the clock. Used by Start and the tests.
 */
public final class Host {
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * MediaStore answers from the files under folder; every file the player opens plays for the
     * length that MediaStore gives it.
     */
    public static void registerMedia(File folder) {
        MediaStoreProvider.setRoot(folder);
        MediaStoreProvider.rescan();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(length(dataSource), 0));
    }

    /** The duration column of the media row behind a player's source: a content uri or a path. */
    private static int length(DataSource source) {
        try {
            java.lang.reflect.Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            Uri uri = Uri.parse((String) f.get(source));
            boolean row = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
            try (Cursor cursor = app().getContentResolver().query(row ? uri : MediaStore.Files.getContentUri("external"),
                    new String[]{MediaStore.MediaColumns.DURATION}, row ? null : MediaStore.MediaColumns.DATA + "=?",
                    row ? null : new String[]{uri.getPath()}, null)) {
                return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static volatile String servedConfig;

    /**
     * No network here: the app's HTTP client (OkHttp) answers from here without connecting, and
     * every other HTTP and HTTPS connection of the JVM (HttpURLConnection) goes to a closed port
     * on this machine and fails at once. Call it in @BeforeClass: it must come before the
     * application starts, which looks up its remote config.
     */
    public static void noNetwork() throws ReflectiveOperationException {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "9");
        }
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            String json = servedConfig;
            if (json == null || !chain.request().isHttps() || !chain.request().url().encodedPath().endsWith("/control-new.php")) throw new IOException("no network");
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.get("application/json"), json)).build();
        }).build();
        java.lang.reflect.Field f = ScreenUtils.class.getDeclaredField("httpClient");
        f.setAccessible(true);
        f.set(null, client);
    }

    /**
     * After noNetwork, the config server of the app answers json over HTTPS until the test ends,
     * as if it were reachable; nothing else answers.
     */
    public static void serveConfig(String json) {
        servedConfig = json;
    }

    /**
     * The app holds json as the config its server gave it earlier (the file it keeps), and reads
     * it on its next look.
     */
    public static void cacheConfig(String json) throws Exception {
        File file = new File(app().getFilesDir(), "txt/base.txt");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        clear(BaseConfig.class, "instance", null);
    }

    private static ServiceController<MediaPlaybackService> service;

    /**
     * bindService reaches the real playback service, created as the system would create it; one
     * provided before ends first, as at the end of a process.
     */
    public static void provideService() throws ReflectiveOperationException {
        if (service != null) service.destroy();
        forgetService();
        Intent intent = new Intent(app(), MediaPlaybackService.class);
        service = Robolectric.buildService(MediaPlaybackService.class, intent).create();
        IBinder binder = service.get().onBind(intent);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), MediaPlaybackService.class), binder);
    }

    /**
     * Ends the program as the end of its process would: the service is destroyed, and the
     * singletons that a test's application leaves in statics (the bound service, the loaded
     * settings, the local broadcast receivers, the playlists, the tap limits) are dropped, so the
     * next test starts fresh.
     */
    public static void shutDown() throws ReflectiveOperationException {
        if (service != null) {
            service.destroy();
            service = null;
        }
        forgetService();
        clear(AppSettings.class, "instance", null);
        clear(AppSettings.class, "store", null);
        clear(LocalBroadcastManager.class, "mInstance", null);
        clear(Playlist.class, "playlistCache", null);
        // The settings file, the config, billing and ads singletons of the app's base kit.
        for (Class<?> type : new Class<?>[]{Settings.class, AppPrefs.class, BaseConfig.class, BillingManager.class, PopupAdManager.class, TutorialManager.class}) {
            clear(type, "instance", null);
        }
        clear(Settings.class, "sharedPreferences", null);
        clear(Banner.class, "ironSourceBanner", null);
        servedConfig = null;
        for (String limit : new String[]{"lastRunSecond", "lastRun1200"}) {
            java.lang.reflect.Field f = ImageUtils.class.getDeclaredField(limit);
            f.setAccessible(true);
            f.setLong(null, 0);
        }
    }

    /**
     * The playlists of an earlier test's app, if it left them, belong to another database and are
     * loaded again. This app's own are kept: its start may still be storing the defaults, and a
     * second load would store copies that those late writes overwrite.
     */
    public static void ownPlaylists() throws ReflectiveOperationException {
        App app = (App) app();
        if (Playlist.loadPlaylists(app.database.getFavoriteDao(), app).get(0).dao != app.database.getFavoriteDao()) {
            clear(Playlist.class, "playlistCache", null);
            Playlist.loadPlaylists(app.database.getFavoriteDao(), app);
        }
    }

    private static void forgetService() throws ReflectiveOperationException {
        clear(PlayerManager.class, "service", PlayerManager.instance);
    }

    private static void clear(Class<?> type, String field, Object owner) throws ReflectiveOperationException {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, null);
    }

    public static ActivityController<MainActivityNew> launch() {
        return Robolectric.buildActivity(MainActivityNew.class).setup();
    }

    /**
     * Answers the activity's last permission request as a user would: all allowed, or all
     * refused. Returns false when nothing was asked.
     */
    public static boolean answerPermissions(MainActivityNew activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return false;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app()).denyPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /**
     * Lets ms of time pass on the main thread while background work (the library load, list
     * tasks) runs for real.
     */
    public static void pass(long ms) {
        long step = 50;
        for (long t = 0; t < ms; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Passes time until done is true; false after timeoutMs of real time.
     */
    public static boolean until(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (done.getAsBoolean()) return true;
            pass(100);
        }
        return done.getAsBoolean();
    }

    /**
     * The first text of each row of the list, every row bound, shown or not.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static List<String> rows(RecyclerView list) {
        List<String> result = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter == null) return result;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            String text = firstText(holder.itemView);
            if (text != null) result.add(text);
        }
        return result;
    }

    static String firstText(View view) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = firstText(group.getChildAt(i));
                if (text != null) return text;
            }
        }
        return null;
    }

    /**
     * The page view at position, found by where the pager laid it out.
     */
    static View page(androidx.viewpager.widget.ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == position * (pager.getWidth() + pager.getPageMargin())) return child;
        }
        return null;
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (root == null) return null;
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Draws the view as it is laid out into a PNG.
     */
    static void savePng(View view, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
