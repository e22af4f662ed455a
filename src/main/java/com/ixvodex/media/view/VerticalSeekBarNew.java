/*
 * Stands a seek bar upright. The base class measures, sizes and draws it as a horizontal bar whose
 * length is the view's height, and the canvas is turned so that its start sits at the bottom.
 * Touches are handled here instead of by the base class: each one maps the touch's y to a progress
 * and sets it. The tracking flag makes those programmatic updates reach the listener as user
 * changes.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A SeekBar standing upright: the minimum at the bottom, the maximum at the top. The bar is drawn
 * rotated by -90 degrees; drags report onProgressChanged with fromUser true, and setProgress from
 * code reports fromUser false, as a SeekBar does.
 */
public class VerticalSeekBarNew extends AppCompatSeekBar {
    private OnSeekBarChangeListener listener;
    /**
     * True from a down until its up or cancel, so progress set by the drag reports fromUser true.
     */
    private boolean tracking;

    public VerticalSeekBarNew(Context context) {
        super(context);
    }

    public VerticalSeekBarNew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBarNew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with the specs swapped, then the result is swapped back: a view 40 wide and 300
        // tall lets the base class measure a 300 by 40 bar.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // After the -90 degree turn the bar's length points up; shifting by the height along the
        // turned x axis moves its start to the bottom-left corner.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(final OnSeekBarChangeListener l) {
        listener = l;
        // Only progress changes are forwarded here; start and stop reach the listener once, from
        // onTouchEvent.
        super.setOnSeekBarChangeListener(l == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                l.onProgressChanged(seekBar, progress, fromUser || tracking);
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
            }
        });
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb is placed in onSizeChanged, so it is moved again for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                setPressed(true);
                // Keeps a scrolling parent from taking over the drag partway through.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                // The final position is applied, then the up falls through to the same cleanup a
                // cancel gets.
                trackTouch(event);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                setPressed(false);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    /**
     * The track runs from getHeight() - paddingLeft at the bottom to paddingRight at the top,
     * because the padding of the rotated bar lies along its length.
     */
    private void trackTouch(MotionEvent event) {
        int available = getHeight() - getPaddingLeft() - getPaddingRight();
        if (available <= 0) return;
        // Example: height 500, both paddings 20, max 100. Available is 460, so a touch at y 250
        // gives (500 - 20 - 250) / 460 = 0.5 and progress 50. Below y 480 the fraction is negative
        // and clamps to 0.
        float fraction = (getHeight() - getPaddingLeft() - event.getY()) / available;
        fraction = Math.max(0f, Math.min(1f, fraction));
        setProgress(Math.round(fraction * getMax()));
    }
}
