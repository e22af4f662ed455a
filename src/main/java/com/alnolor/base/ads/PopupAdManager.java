/*
 * Shows full-screen ads between screens and tells the calling BaseActivity when one is done,
 * through onClosePopup with its tag. An AdMob interstitial is preloaded when the manager is built
 * and again after each one is dismissed, and IronSource interstitials load after initIronSource.
 * showPopup2 stores the caller and tag, applies purchase and timing gates, then tries a house
 * popup activity, the preloaded AdMob ad and an IronSource ad in that order. getInstance gives one
 * shared instance, so the latest showPopup2 call decides who receives the close callback.
 */
package com.alnolor.base.ads;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import app.util.ScreenUtils;
import app.util.Logger;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.alnolor.base.activity.BaseActivity;
import com.alnolor.base.model.BaseConfig;
import com.alnolor.base.model.Settings;

import java.util.Random;

public class PopupAdManager {
    /**
     * The activity from the latest showPopup2 call; every close or show-failure callback goes to
     * it.
     */
    private BaseActivity callback;
    private Object callbackTag = null;
    /**
     * The preloaded AdMob ad; it is null before a load succeeds, once it has been shown and after
     * it fails to show.
     */
    private InterstitialAd interstitialAd;
    private static PopupAdManager instance;

    /**
     * Creates the instance on first call, which also starts the first AdMob load, and returns the
     * same one after that.
     */
    public static PopupAdManager getInstance() {
        if (instance == null) {
            instance = new PopupAdManager();
        }
        return instance;
    }

    public PopupAdManager() {
        init();
    }

    /**
     * Each successful load replaces interstitialAd; a failure leaves it unchanged and records a
     * time through timeLoadAdmob, which the loadAdmob check here reads first.
     */
    private void loadAdmob2() {
        if(!Settings.getInstance().loadAdmob() || Settings.getInstance().isPurChase("upgrade_premium")){
            Logger.debug("chưa đủ thời gian để load lại admob");
            return;
        }
        if(!BaseConfig.getInstance().getConfig_ads().getAdmobConfig().showPopup()){
            Logger.debug("sdk config ads admob showpopup false");
            return;
        }
        String unitId = BaseConfig.getInstance().getKey().getAdmob().getPopup();
        Logger.debug("load popup admob: " + unitId);
        // Loads with the application context, so the ad does not depend on any one activity.
        InterstitialAd.load(ScreenUtils.getAppContext(), unitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                super.onAdLoaded(ad);
                Logger.info("loadded popup admob: " + BaseConfig.getInstance().getKey().getAdmob().getPopup());
                interstitialAd = ad;
                // Dismissal starts the next preload before notifying the caller; a show failure
                // drops the ad and notifies, but starts no new load.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        loadAdmob2();
                        if (callback != null) {
                            callback.onClosePopup(callbackTag);
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        interstitialAd = null;
                        if (callback != null) {
                            callback.onClosePopup(callbackTag);
                        }
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        // Cleared as soon as it is showing, so showPopup2 will not try to show the
                        // same ad again.
                        interstitialAd = null;
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Settings.getInstance().timeLoadAdmob();
                Logger.error("onAdFailedToLoad popup admob " + loadAdError.getMessage() + " " + loadAdError.getCode());
            }
        });
    }

    private void init() {
        loadAdmob2();
    }

    public Object getTag() {
        return callbackTag;
    }

    /**
     * Each call initialises IronSource again and replaces the one global interstitial listener,
     * then requests an interstitial.
     */
    public void initIronSource(Activity activity) {
        Logger.debug("initIronSource popup");
        // nextInt(5) is 0 for one roll in five, so the first key is used about 20% of the time and
        // the second about 80%.
        if (new Random().nextInt(5) == 0) {
            IronSource.init(activity, "YOUR_IRONSOURCE_APP_KEY_1");
        } else {
            IronSource.init(activity, "YOUR_IRONSOURCE_APP_KEY_2");
        }
        com.ironsource.mediationsdk.integration.IntegrationHelper.validateIntegration(activity);
        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
                Logger.error("load popup ironSource: " + ironSourceError.getErrorCode() + "  " + ironSourceError.getErrorMessage());
            }

            // The caller is notified even though nothing was shown, so it can move on.
            @Override
            public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
                if (callback != null) {
                    callback.onClosePopup(callbackTag);
                }
            }


            // Notifies the stored caller, then calls IronSource.loadInterstitial again, as initIronSource does at its
            // end.
            @Override
            public void onInterstitialAdClosed() {
                if (callback != null) {
                    callback.onClosePopup(callbackTag);
                }
                IronSource.loadInterstitial();
            }

            @Override
            public void onInterstitialAdOpened() {
            }

            @Override
            public void onInterstitialAdReady() {
                Logger.debug("loadded popup ironSource");
            }

            @Override
            public void onInterstitialAdShowSucceeded() {
            }

            @Override
            public void onInterstitialAdClicked() {
            }
        });
        IronSource.loadInterstitial();
    }

    /**
     * Returns true when an ad or house popup was started, after which the caller should wait for
     * onClosePopup; false means nothing was shown.
     */
    public boolean showPopup2(BaseActivity callback, Object tag, boolean check_time) {
        try {
            if (Settings.getInstance().isPurChase("upgrade_premium")) {
                Logger.debug("da purchase. khong hien popup");
                return false;
            }
            // The caller and tag are kept even when a later gate returns false, so a close
            // callback from an older ad still goes to this caller.
            this.callback = callback;
            callbackTag = tag;
            if (check_time) {
                long current = System.currentTimeMillis();
                // Config values are in seconds, e.g. 30 means 30000 ms must have passed since the
                // app started.
                if (current - Settings.getInstance().getTimeStartApp() < BaseConfig.getInstance().getConfig_ads().getTime_start_show_popup() * 1000) {
                    Logger.debug("chua du thoi gian start, khong hien popup");
                    return false;
                }
                // E.g. an offset of 60 with the last popup shown 45 s ago gives 45000 < 60000, so
                // nothing is shown.
                if (current - Settings.getInstance().getTimeShowPopup() < BaseConfig.getInstance().getConfig_ads().getOffset_time_show_popup() * 1000) {
                    Logger.debug("chua du thoi gian show before, khong hien popup");
                    return false;
                }
            }
            // Same percentage roll as the banner's house ad, using the popup value; the show time
            // is stamped even when check_time is false.
            if (new Random().nextInt(100) < BaseConfig.getInstance().getThumnail_config().getRandom_show_local_popup()
                    && BaseConfig.getInstance().getMore_apps().size() > 0
            ) {
                try {
                    Logger.debug("show popup custom");
                    // If starting the activity throws, the method falls through to the network ads
                    // below.
                    Intent intent = new Intent(callback, MoreAppsPopupActivity.class);
                    callback.startActivityForResult(intent, 2211);
                    Settings.getInstance().setTimeShowPopup(System.currentTimeMillis());
                    return true;
                } catch (Exception e) {
                    Logger.error("error start popup custom: " + e.getMessage());
                }
            }
            Logger.debug("show popup checkTime " + check_time + "  status " + BaseConfig.getInstance().getConfig_ads().getIs_show_popup_splash());
            // On the timed path an empty AdMob slot starts a new load and falls through to
            // IronSource.
            if (check_time) {
                if (interstitialAd != null) {
                    Logger.info("show popup admob: " + BaseConfig.getInstance().getKey().getAdmob().getPopup());
                    interstitialAd.show(callback);
                    if (check_time) {
                        Settings.getInstance().setTimeShowPopup(System.currentTimeMillis());
                    }
                    return true;
                } else {
                    Logger.error("error show popup admob: " + BaseConfig.getInstance().getKey().getAdmob().getPopup());
                    loadAdmob2();
                }
            } else {
                // Untimed path: a splash setting of 0 shows nothing, 2 tries AdMob and then
                // IronSource, and any other value goes straight to IronSource.
                if (BaseConfig.getInstance().getConfig_ads().getIs_show_popup_splash() == 0) {
                    return false;
                } else if (BaseConfig.getInstance().getConfig_ads().getIs_show_popup_splash() == 2) {
                    if (interstitialAd != null) {
                        Logger.info("show popup admob: " + BaseConfig.getInstance().getKey().getAdmob().getPopup());
                        interstitialAd.show(callback);
                        if (check_time) {
                            Settings.getInstance().setTimeShowPopup(System.currentTimeMillis());
                        }
                        return true;
                    } else {
                        Logger.error("error show popup admob: " + BaseConfig.getInstance().getKey().getAdmob().getPopup());
                        loadAdmob2();
                    }
                }
            }
            // The last option; it stamps the show time whatever check_time is.
            if (IronSource.isInterstitialReady()) {
                Logger.debug("show popup ironSource");
                IronSource.showInterstitial();
                Settings.getInstance().setTimeShowPopup(System.currentTimeMillis()); //reset
                return true;
            } else {
                Logger.error("error show popup ironSource");
            }
        } catch (Exception e) {
            // Any exception is logged and the method returns false.
            Logger.error("error showPopup", e);
        }

        return false;
    }
}
