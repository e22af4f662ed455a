/*
 * Reports to its owner whether a Banner load showed an ad or ended with nothing shown.
 */
package com.alnolor.base.ads;

public interface BannerCallback {
    public abstract void onAdLoaded();
    public abstract void onAdFailed();
}
