/*
 * Both touch entry points forward to ViewPager and change the outcome only when it throws
 * IllegalArgumentException; every other result or exception passes through unchanged.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that drops a touch event instead of crashing when a multi-touch gesture reaches it with
 * a pointer index it no longer tracks (ViewPager throws IllegalArgumentException then).
 */
public class VPFixed extends ViewPager {
    public VPFixed(Context context) {
        super(context);
    }

    public VPFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false does not intercept, so the event goes on to the child views.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false reports the event as not handled by this view.
            return false;
        }
    }
}
