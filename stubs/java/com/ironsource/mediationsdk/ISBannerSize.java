// Stand-in for the IronSource mediation SDK, which no registry here serves: never loads an ad.
package com.ironsource.mediationsdk;

/** Width and height in dp. */
public class ISBannerSize {

    public static final ISBannerSize BANNER = new ISBannerSize(320, 50);

    private final int width;
    private final int height;

    public ISBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
