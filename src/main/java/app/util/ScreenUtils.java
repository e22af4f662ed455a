/*
 * Holds screen sizes in static fields, an application-context accessor and a lazily built shared
 * HTTP client. The sizes keep their 1080 by 1920 defaults until refreshScreenSize runs, which
 * BaseApplication calls in onCreate.
 */
package app.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.alnolor.base.ads.PopupAdManager;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import app.BaseApplication;

public class ScreenUtils {
  public static int screenWidth = 1080;
  public static int screenHeight = 1920;
  public static int realScreenWidth = 1080;

  /**
   * Works only after BaseApplication.onCreate has stored its instance; before that getInstance
   * returns null.
   */
  public static Context getAppContext() {
    return BaseApplication.getInstance().getApplicationContext();
  }
  public static void refreshScreenSize() {
    WindowManager windowManager =
        (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
    if (windowManager == null) return;
    final DisplayMetrics metrics = new DisplayMetrics();
    // getMetrics gives the area left after system decorations, while getRealMetrics gives the
    // whole display, so realScreenWidth can exceed screenWidth.
    windowManager.getDefaultDisplay().getMetrics(metrics);
    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;
    windowManager.getDefaultDisplay().getRealMetrics(metrics);
    realScreenWidth = metrics.widthPixels;

    // Called after the sizes are stored.
    PopupAdManager.getInstance();
  }

  private static OkHttpClient httpClient;

  /**
   * Built on first use with 10-second connect, write and read timeouts, then reused by every
   * caller.
   */
  public static OkHttpClient getHttpClient() {
    if (httpClient == null) {
      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      builder.connectTimeout(10L, TimeUnit.SECONDS);
      builder.writeTimeout(10L, TimeUnit.SECONDS);
      builder.readTimeout(10L, TimeUnit.SECONDS);
      httpClient = builder.build();
    }
    return httpClient;
  }
}
