/*
 * A layout that fills itself with one banner ad each time loadAds runs. It shows nothing when the
 * config turns banners off or the premium purchase is owned. Otherwise a random roll picks either
 * a house ad for a configured more-apps entry, loaded with Glide, or an AdMob banner that falls
 * back to IronSource when it fails to load. The thumbnail flag picks the larger size on each path,
 * and every path puts its view into the inner container and reports to the BannerCallback given to
 * setListenerAndLoad. The IronSource view is static, so all Banner instances share one view, which
 * moves into whichever container loads it last.
 */
package com.alnolor.base.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.DimenIds;
import app.IdRes;
import app.LayoutIds;
import app.StyleableIds;
import app.util.Logger;
import app.text.StringUtils;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.sdk.BannerListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.alnolor.base.model.BaseConfig;
import com.alnolor.base.model.Settings;

import java.util.Random;

public class Banner extends RelativeLayout {

    /**
     * Inner layout taken from the inflated layoutOne that holds whichever ad view is showing; it
     * gets top and bottom padding when an ad is placed in it and zero padding when cleared.
     */
    private RelativeLayout container;

    /**
     * Created on the first house-ad roll and then reused, so it keeps the 250 dp or 50 dp height
     * chosen at that time even if thumbnail changes later.
     */
    private ImageView thumbnailView = null;
    /**
     * True picks a medium rectangle or a 250 dp house image; false picks an adaptive full-width
     * banner or a 50 dp image.
     */
    private boolean thumbnail = false;
    private boolean autoLoad = true;
    private AdView adView;
    /**
     * Static, so there is one IronSource view for every Banner; destroy sets it back to null so
     * the next fallback creates a new one.
     */
    private static IronSourceBannerLayout ironSourceBanner;
    /**
     * Stays null until setListenerAndLoad, so a result from the constructor's auto-load that
     * arrives before then is not reported.
     */
    private BannerCallback listener;


    /**
     * Attributes must be read before initView, because initView checks autoLoad to decide whether
     * to start loading at once.
     */
    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
        initView();
    }

    /**
     * Releases the AdMob view and the IronSource banner it shows, then empties both the container
     * and this view. Padding is reset so no empty gap is left.
     */
    private void clearAds() {
        destroy();
        container.removeAllViews();
        container.setPadding(0, 0, 0, 0);
        removeAllViews();
    }

    /**
     * Adds the container to this view only when it has no parent, so repeated loads never add it
     * twice.
     */
    private void attachContainer() {
        if (container.getParent() == null) {
            addView(container, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Inflated without a parent and then added with full width and wrapped height; the auto-load
     * starts only after container has been found.
     */
    private void initView() {
        final View v = RelativeLayout.inflate(getContext(), LayoutIds.layoutOne, null);
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(v, params);
        container = (RelativeLayout) v.findViewById(IdRes.bannerContainer);

        if (autoLoad) {
            loadAds();
        }

    }

    /**
     * Builds a new AdView each call and puts it into the container before the request finishes, so
     * the ad fills in place once it loads.
     */
    private void loadAdmobBanner() {
        Logger.debug("load admob " + (thumbnail ? "thumbnail" : "banner") + " " + BaseConfig.getInstance().getKey().getAdmob().getBanner());
        adView = new AdView(getContext());
        if (thumbnail) {
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        } else {
            WindowManager wm = (WindowManager) getContext().getSystemService(getContext().WINDOW_SERVICE);
            // With no WindowManager it returns before loading or placing the AdView, and the
            // listener is not told.
            if (wm == null) return;
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            float density = outMetrics.density;
            float adWidthPixels = outMetrics.widthPixels;
            // Width in dp, e.g. 1080 px at density 2.75 gives 392.7, which is cut to 392 for the
            // adaptive size.
            int adWidth = (int) (adWidthPixels / density);
            adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth));
        }
        // The ad size height is in dp and is converted to pixels, e.g. 250 dp for the medium
        // rectangle.
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, StringUtils.dpToPx(getContext(), adView.getAdSize().getHeight()));
        params.addRule(CENTER_HORIZONTAL, TRUE);
        adView.setLayoutParams(params);
        adView.setAdUnitId(BaseConfig.getInstance().getKey().getAdmob().getBanner());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Logger.debug("onAdClicked banner");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Logger.error("banner admob onAdFailedToLoad " + loadAdError.getMessage() + " " + loadAdError.getCode());
                // Fall back to an IronSource banner when AdMob fails
                loadIronSourceBanner();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Logger.info("onAdLoaded banner admob");
                if (listener != null) {
                    listener.onAdLoaded();
                }

            }

            @Override
            public void onAdOpened() {
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        container.removeAllViews();
        container.setPadding(0, (int) getResources().getDimension(DimenIds.fromTop), 0, (int) getResources().getDimension(DimenIds.fromTop));
        container.addView(adView, adView.getLayoutParams());

    }

    /**
     * Each call replaces what is shown. The two config and purchase gates each clear the view and
     * report failure before any ad is tried.
     */
    private void loadAds() {
        attachContainer();
        if (!BaseConfig.getInstance().getConfig_ads().getAdmobConfig().showBanner()) {
            Logger.debug("sdk config ads admob showbanner false");
            clearAds();
            if (listener != null) {
                listener.onAdFailed();
            }
            return;
        }

        if (Settings.getInstance().isPurChase("upgrade_premium")) {
            Logger.debug("da purchase. khong hien banner");
            clearAds();
            if (listener != null) {
                listener.onAdFailed();
            }
            return;
        }

        try {
            // nextInt(100) gives 0 to 99, so a value of 30 sends rolls 0 to 29 (30%) to a house
            // ad; 0 never does and 100 always does, but only when at least one more-apps entry
            // exists.
            if (new Random().nextInt(100) < BaseConfig.getInstance().getThumnail_config().getRandom_show_local()
                    && BaseConfig.getInstance().getMore_apps().size() > 0
            ) {
                if (thumbnailView == null) {
                    thumbnailView = new ImageView(getContext());
                    RelativeLayout.LayoutParams params = null;
                    if (thumbnail) {
                        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, StringUtils.dpToPx(getContext(), 250));
                    } else {
                        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, StringUtils.dpToPx(getContext(), 50));
                    }
                    params.addRule(CENTER_HORIZONTAL, TRUE);
                    thumbnailView.setLayoutParams(params);
                    thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                // Picks one entry uniformly at random; the same entry's store link is used by the
                // click handler below.
                final BaseConfig.more_apps app = BaseConfig.getInstance().getMore_apps().get(new Random().nextInt(BaseConfig.getInstance().getMore_apps().size()));
                String url = null;
                if (thumbnail) {
                    url = app.getThumbai();
                } else {
                    url = app.getBanner();
                }
                // An empty image link ends the load as a failure without trying AdMob.
                if (!TextUtils.isEmpty(url)) {
                    Glide.with(getContext())
                            .load(url)
                            .apply(new RequestOptions().dontTransform())
                            .into(
                                    new CustomTarget<Drawable>() {
                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                            Logger.error("onLoadFailed image banner ads local");
                                            clearAds();
                                            if (listener != null) {
                                                listener.onAdFailed();
                                            }
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                        }


                                        @Override
                                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                            // Drawing happens only here, so the previous ad stays
                                            // visible until the image arrives.
                                            if (thumbnailView != null) {
                                                thumbnailView.setImageDrawable(resource);
                                                container.removeAllViews();
                                                container.setPadding(0, (int) getResources().getDimension(DimenIds.fromTop), 0, (int) getResources().getDimension(DimenIds.fromTop));
                                                container.addView(thumbnailView, thumbnailView.getLayoutParams());
                                                if (listener != null) listener.onAdLoaded();
                                            }
                                        }
                                    });
                } else {
                    clearAds();
                    if (listener != null) listener.onAdFailed();
                }
                // The click handler is set on the whole Banner, not on the image, and opens the
                // store link; the new-task flag lets it start from a context that is not an
                // activity.
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(app.getUrl_store()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }
                });

            } else {
                loadAdmobBanner();
            }
        } catch (Exception e) {
            // Any exception is logged and the load ends with no callback to the listener.
            Logger.error("error loadAds banner", e);
        }
    }

    /**
     * Reached only from an AdMob load failure.
     */
    private void loadIronSourceBanner() {
        // Creating the banner needs an Activity, so other contexts end here with nothing shown and
        // no callback.
        if (!(getContext() instanceof Activity)) return;
        Logger.debug("load banner IS " + ironSourceBanner);
        // The listener below is set again on every call, so its failure and loaded callbacks
        // reach the Banner that is now showing the shared view.
        if (ironSourceBanner == null) {
            ironSourceBanner = IronSource.createBanner((Activity) getContext(), ISBannerSize.BANNER);
        }
        ironSourceBanner.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoadFailed(com.ironsource.mediationsdk.logger.IronSourceError e) {
                Logger.error("ironSourceError " + e.getErrorMessage() + "    " + e.getErrorCode());
                clearAds();
                if (listener != null) {
                    listener.onAdFailed();
                }
            }

            @Override
            public void onBannerAdClicked() {
            }


            @Override
            public void onBannerAdLoaded() {
                Logger.info("onBannerAdLoaded IS");
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

        });
        // Fixed 50 dp height on every load, whatever thumbnail is set to.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, StringUtils.dpToPx(getContext(), 50));
        params.addRule(CENTER_HORIZONTAL, TRUE);
        ironSourceBanner.setLayoutParams(params);
        container.removeAllViews();
        // A view can have only one parent, so the shared banner is detached from the container
        // that showed it before.
        if (ironSourceBanner.getParent() != null) {
            ((ViewGroup) ironSourceBanner.getParent()).removeView(ironSourceBanner);
        }
        container.setPadding(0, (int) getResources().getDimension(DimenIds.fromTop), 0, (int) getResources().getDimension(DimenIds.fromTop));
        container.addView(ironSourceBanner, ironSourceBanner.getLayoutParams());
        // Loads after the view is in place; the result comes back through the listener set above.
        IronSource.loadBanner(ironSourceBanner);
    }

    /**
     * Reads thumbnail (default false) and autoLoad (default true) only when the XML sets them;
     * null attrs keeps the field defaults.
     */
    private void setAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.attrsMain);
            if (a.hasValue(StyleableIds.indexFirst)) {
                thumbnail = a.getBoolean(StyleableIds.indexFirst, false);
            }
            if (a.hasValue(StyleableIds.indexSecond)) {
                autoLoad = a.getBoolean(StyleableIds.indexSecond, true);
            }
            a.recycle();
        }
    }

    /**
     * Releases the AdMob view, and the shared IronSource banner when this view is showing it. A
     * second call does nothing, because both are already released.
     */
    public void destroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        // Only the Banner whose container holds the shared view destroys it, so calling destroy on
        // another Banner leaves it showing there.
        if (ironSourceBanner != null && ironSourceBanner.getParent() == container) {
            container.removeView(ironSourceBanner);
            IronSource.destroyBanner(ironSourceBanner);
            ironSourceBanner = null;
        }
    }

    /**
     * Loads again even when the constructor already auto-loaded, replacing what is shown and
     * reporting the new result to this listener.
     */
    public void setListenerAndLoad(BannerCallback listener) {
        this.listener = listener;
        loadAds();
    }

    /**
     * Affects only the next load; a thumbnailView that already exists keeps its size.
     */
    public void setThumbnail(boolean thumbnail) {
        this.thumbnail = thumbnail;
    }
}
