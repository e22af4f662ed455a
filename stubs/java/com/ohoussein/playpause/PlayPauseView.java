// Stand-in for the PlayPauseView library (com.ohoussein.playpause), which no registry here serves:
// a plain view that draws a play triangle or two pause bars.
package com.ohoussein.playpause;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the play triangle while showingPlay is true, else the pause bars, drawn in the theme's
 * primary text colour. The member names are the ones the callers use.
 */
public class PlayPauseView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean showingPlay = true;

    public PlayPauseView(Context context) {
        this(context, null);
    }

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the theme's text colour is read; the library's own colour attributes in attrs are
        // ignored here.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        paint.setColor(a.getColor(0, Color.WHITE));
        a.recycle();
        paint.setStyle(Paint.Style.FILL);
    }

    /** Switches between play and pause. */
    public void toggle() {
        change(!showingPlay, true);
    }

    /** Shows play when play is true, else pause; the switch is not animated. */
    public void change(boolean play, boolean animate) {
        if (showingPlay == play) return;
        showingPlay = play;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float s = Math.min(w, h);
        if (s <= 0) return;
        float left = getPaddingLeft() + (w - s) / 2;
        float top = getPaddingTop() + (h - s) / 2;
        if (showingPlay) {
            path.reset();
            path.moveTo(left + s * 0.28f, top + s * 0.2f);
            path.lineTo(left + s * 0.28f, top + s * 0.8f);
            path.lineTo(left + s * 0.8f, top + s * 0.5f);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            canvas.drawRect(left + s * 0.25f, top + s * 0.2f, left + s * 0.42f, top + s * 0.8f, paint);
            canvas.drawRect(left + s * 0.58f, top + s * 0.2f, left + s * 0.75f, top + s * 0.8f, paint);
        }
    }
}
