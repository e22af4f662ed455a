/*
 * A plain list entry that pairs a native ad frame with an integer id, and uses that id as the
 * item's diff content.
 */
package com.alnolor.base.ads;

public class AdItem {
    private NativeAdFrame nativeAd = null;
    private int idAd = -1;

    public AdItem() {
    }

    public AdItem(NativeAdFrame nativeAd, int idAd) {
        this.nativeAd = nativeAd;
        this.idAd = idAd;
    }

    /**
     * The id as text, so two entries match here only when their ids match; an entry built empty
     * gives "-1".
     */
    public String getContentDiffItemAd() {
        return idAd + "";
    }

    public int getIdAd() {
        return idAd;
    }

    public NativeAdFrame getNativeAd() {
        return nativeAd;
    }

    public void setIdAd(int idAd) {
        this.idAd = idAd;
    }

    public void setNativeAd(NativeAdFrame nativeAd) {
        this.nativeAd = nativeAd;
    }
}
