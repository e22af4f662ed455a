package app.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.alnolor.base.ads.PopupAdManager;

import f.v;

import java.util.concurrent.TimeUnit;

import app.BaseApplication;

public class ScreenUtils {
  public static int screenWidth = 1080;
  public static int screenHeight = 1920;
  public static int realScreenWidth = 1080;

  public static Context getAppContext() {
    return BaseApplication.getInstance().getApplicationContext();
  }
  public static void refreshScreenSize() {
    WindowManager windowManager =
        (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
    if (windowManager == null) return;
    final DisplayMetrics metrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(metrics);
    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;
    windowManager.getDefaultDisplay().getRealMetrics(metrics);
    realScreenWidth = metrics.widthPixels;

    PopupAdManager.getInstance();
  }

  private static v httpClient;

  public static v getHttpClient() {
    if (httpClient == null) {
      v.b_2 builder = new v.b_2();
      builder.b(10L, TimeUnit.SECONDS);
      builder.d(10L, TimeUnit.SECONDS);
      builder.c(10L, TimeUnit.SECONDS);
      httpClient = builder.a();
    }
    return httpClient;
  }
}
