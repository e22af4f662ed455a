/*
 * Lazily loads the Roboto Medium and Regular fonts from the app's assets through a shared
 * instance. Each Typeface is created on its first request and cached, so repeated calls don't
 * re-read the font files.
 */
package com.alnolor.base.model;

import android.graphics.Typeface;

import app.util.ScreenUtils;

public class BaseTypeface {
    private static BaseTypeface instance;
    private Typeface Medium;
    private Typeface Regular;
    public static BaseTypeface getInstance() {
        if (instance == null) {
            instance = new BaseTypeface();
        }
        return instance;
    }

    public Typeface getMedium() {
        if (this.Medium == null) {
            this.Medium = Typeface.createFromAsset(ScreenUtils.getAppContext().getAssets(), "fonts/Roboto-Medium.ttf");
        }
        return this.Medium;
    }

    public Typeface getRegular() {
        if (this.Regular == null) {
            this.Regular = Typeface.createFromAsset(ScreenUtils.getAppContext().getAssets(), "fonts/Roboto-Regular.ttf");
        }
        return this.Regular;
    }
}
