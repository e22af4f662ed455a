// Stand-in for the IronSource mediation SDK, which no registry here serves: never loads an ad.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

/**
 * Every load reports a no-fill error to its listener on the main thread, and no interstitial is
 * ever ready.
 */
public class IronSource {

    /** Error codes this stand-in reports: no interstitial to show, no banner fill. */
    private static final int NO_INTERSTITIAL = 509;
    private static final int NO_BANNER_FILL = 606;

    private static InterstitialListener interstitialListener;

    private IronSource() {
    }

    /**
     * Empty here; the SDK starts up with the app key in this call.
     */
    public static void init(Activity activity, String appKey) {
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadInterstitial() {
        final InterstitialListener listener = interstitialListener;
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialAdLoadFailed(new IronSourceError(NO_INTERSTITIAL, "No ads to show"));
            }
        });
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static void showInterstitial() {
        final InterstitialListener listener = interstitialListener;
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialAdShowFailed(new IronSourceError(NO_INTERSTITIAL, "No ads to show"));
            }
        });
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        final BannerListener listener = banner.getBannerListener();
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onBannerAdLoadFailed(new IronSourceError(NO_BANNER_FILL, "No fill"));
            }
        });
    }

    /**
     * Only clears the listener here; the SDK also destroys the banner layout.
     */
    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.setBannerListener(null);
    }
}
