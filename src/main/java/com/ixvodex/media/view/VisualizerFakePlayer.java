/*
 * Draws 32 vertical bars from the latest FFT bands of the playing session, refreshed by a task
 * that reposts itself every 50 ms while the view is showing. Attaching to a window starts the
 * task, and detaching or release stops it. Each run fills the shared bands array, records whether
 * capture worked and asks for a redraw; onDraw reads both.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ixvodex.media.service.PlaybackUtils;
import com.redplayer.redmusicplayer.musicplayer.R;

/**
 * Spectrum behind the player's disc: 32 bars, one a band of the playing session's FFT.
 */
public class VisualizerFakePlayer extends View {
    private boolean showing = false;
    /**
     * False while no session visualizer could be made (no permission to record audio); nothing is
     * drawn then.
     */
    private boolean captured = false;
    /**
     * Filled in place by each capture and read by onDraw, both on the view's main thread since the
     * task is posted through the view.
     */
    private final float[] bands = new float[32];
    /**
     * Takes the bands and redraws every 50 ms while showing. Clearing showing lets the chain end
     * after the next run.
     */
    private Runnable drawTask = new Runnable() {
        @Override
        public void run() {
            try {
                PlaybackUtils.captureFft(bands);
                captured = true;
            } catch (Exception e) {
                // Any failure of the capture hides the bars until a later run succeeds.
                captured = false;
            }
            invalidate();
            if (showing) {
                postDelayed(this, 50);
            }
        }
    };
    private Paint paint;
    /**
     * At or below 0 the bar width follows the view's width.
     */
    private int barWidth = -1;

    public VisualizerFakePlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, R.color.playing_list_violet));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!captured) {
            return;
        }
        // A width of -1 spreads the bars over the view, each followed by a gap as wide. A band
        // of 1 or more fills the height.
        float width = barWidth > 0 ? barWidth : getWidth() / (bands.length * 2f);
        paint.setStrokeWidth(width);
        for (int i = 0; i < bands.length; i++) {
            float x = width * (2 * i + 1);
            // Each line runs from the bottom edge up; a band of 0.25 in a 200-tall view ends at
            // 150, a bar 50 tall.
            canvas.drawLine(x, getHeight(), x, getHeight() * (1f - Math.min(1f, bands[i])), paint);
        }
    }

    public void setBarWidth(int width) {
        barWidth = width;
        invalidate();
    }

    public void setShowing(boolean isShowing) {
        this.showing = isShowing;

        // A pending frame is dropped first, so showing twice (a tab tap that settles on the
        // album page again) keeps one chain.
        removeCallbacks(drawTask);
        if (showing) {
            // Made here when the service's new session has none yet; does nothing if one exists.
            PlaybackUtils.initVisualizer();
            post(drawTask);
        }
    }

    public void release() {
        // Ends the refresh chain; setShowing(true) starts it again.
        setShowing(false);
    }

    /**
     * Shows from when the player screen puts the view on its window (it opens on the album page)
     * until it takes it off; the page drags hide and show it in between.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setShowing(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before the base detach, so no frame is reposted after the view leaves its
        // window.
        setShowing(false);
        super.onDetachedFromWindow();
    }
}
