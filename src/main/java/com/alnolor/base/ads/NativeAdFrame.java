/*
 * A FrameLayout that shows one AdMob native ad, filled into layoutThree. The constructor builds
 * the AdLoader on TaskRunner unless the config is missing, banners are turned off, or the premium
 * purchase is owned; in those cases adLoader stays null and loadAd does nothing. loadAd sends a
 * request, and once a load succeeds or fails the loaded flag stops any further requests. destroy
 * marks the frame so that an ad arriving later is released instead of shown.
 */
package com.alnolor.base.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.alnolor.base.model.BaseConfig;
import com.alnolor.base.model.Settings;

import app.DimenIds;
import app.IdRes;
import app.LayoutIds;
import app.concurrent.TaskRunner;
import app.util.Logger;

public class NativeAdFrame extends FrameLayout{
    /**
     * Null until the TaskRunner job has built it; loadAd skips the request while it is null.
     */
    private AdLoader adLoader;
    /**
     * The ad being shown; it is destroyed when a newer ad replaces it or when destroy runs.
     */
    private NativeAd nativeAd;
    /**
     * Set after the first result of either kind, so a failed load is not retried through loadAd.
     */
    public boolean loaded = false;
    private boolean destroyed = false;

    public NativeAdFrame(Context context) {
        super(context);
        initNativeAd();
    }


    private void initNativeAd() {
        // A missing config leaves adLoader null, so this frame never requests an ad.
        if(BaseConfig.getInstance()==null || loaded){
            Logger.debug("-------- return init native ad");
            return;
        }
        if(!BaseConfig.getInstance().getConfig_ads().getAdmobConfig().showBanner()){
            Logger.debug("sdk config ads admob showbanner false");
            return;
        }

        if(Settings.getInstance().isPurChase("upgrade_premium")){
            Logger.debug("da purchase. khong hien banner native");
            return;
        }


        TaskRunner.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                AdLoader.Builder builder = new AdLoader.Builder(getContext(), "");
                    builder.forNativeAd(
                            new NativeAd.OnNativeAdLoadedListener() {
                                // OnNativeAdLoadedListener implementation.
                                @Override
                                public void onNativeAdLoaded(NativeAd nativeAd) {
                                    // The frame was destroyed while the request was in flight: the
                                    // new ad is released, any stored ad is released too, and
                                    // loaded blocks later requests.
                                    if (destroyed) {
                                        nativeAd.destroy();
                                        destroy();
                                        loaded = true;
                                        return;
                                    }
                                    try {
                                        // Releases the older ad before storing the new one, so at
                                        // most one ad is held.
                                        if (NativeAdFrame.this.nativeAd != null) {
                                            NativeAdFrame.this.nativeAd.destroy();
                                        }
                                        NativeAdFrame.this.nativeAd = nativeAd;
                                        NativeAdView adView = (NativeAdView) View.inflate(getContext(), LayoutIds.layoutThree, null);
                                        populateView(NativeAdFrame.this.nativeAd, adView);
                                        // Clears earlier content and adds top and bottom padding
                                        // only once there is an ad to show.
                                        removeAllViews();
                                        setPadding(0, (int) getResources().getDimension(DimenIds.fromTop), 0, (int) getResources().getDimension(DimenIds.fromTop));
                                        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        addView(adView, params);
                                    }catch (Exception e){
                                        Logger.error("onNativeAdLoaded",e);
                                    }
                                    loaded = true;
                                }
                            });

                    VideoOptions videoOptions =
                            new VideoOptions.Builder().setStartMuted(true).build();

                    NativeAdOptions adOptions =
                            new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

                    builder.withNativeAdOptions(adOptions);

                    // On failure the frame is emptied and its padding set to zero so no blank gap
                    // is left; loaded is set, so loadAd will not retry.
                    adLoader = builder.withAdListener(
                            new AdListener() {
                                 @Override
                                 public void onAdFailedToLoad(LoadAdError loadAdError) {
                                     super.onAdFailedToLoad(loadAdError);
                                     loaded = true;
                                     removeAllViews();
                                     setPadding(0, 0, 0, 0);
                                 }
                            }).build();
            }
        });
    }

    /**
     * Registers each asset view with the ad view, then fills it from the ad.
     */
    private void populateView(NativeAd nativeAd, com.google.android.gms.ads.nativead.NativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(IdRes.adHeadline));
        adView.setBodyView(adView.findViewById(IdRes.adBody));
        adView.setCallToActionView(adView.findViewById(IdRes.adCallToAction));
        adView.setIconView(adView.findViewById(IdRes.adIcon));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        // A missing body or call-to-action is made INVISIBLE, which keeps its space, while a
        // missing icon below is made GONE, which collapses it.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // Done last, after every asset view is registered and filled.
        adView.setNativeAd(nativeAd);
    }


    /**
     * Views already added stay in place; only the ad object is released and the flag set.
     */
    public void destroy(){
        destroyed = true;
        if(nativeAd!=null){
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    /**
     * Each call while neither destroyed nor loaded sends a new request, so several calls before
     * the first result start several requests, and each ad that arrives replaces the one shown.
     */
    public void loadAd(){
        if(destroyed || loaded) return;
        if(adLoader!=null) {
            adLoader.loadAd((new AdRequest.Builder()).build());
        }
    }
}
