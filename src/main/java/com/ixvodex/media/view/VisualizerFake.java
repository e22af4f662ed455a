/*
 * Draws four vertical bars whose heights take a random walk between 1 and 12 twelfths of the
 * usable height; nothing outside the view feeds them. onMeasure sets up the geometry and paint,
 * onDraw moves each bar one step and draws it, and setRunning drives redraws every 120 ms through
 * a self-reposting task.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.Random;

public class VisualizerFake extends View {
    private boolean running = false;
    /**
     * Invalidates, then reposts itself after 120 ms only while running, so clearing the flag ends
     * the loop after at most one more redraw.
     */
    private Runnable drawTask = new Runnable() {
        @Override
        public void run() {
            postInvalidate();
            if (running) {
                postDelayed(this, 120);
            }
        }
    };
    private Paint paint;
    /**
     * Heights in twelfths; each draw moves each one by exactly one step, and the rules in onDraw
     * keep it within 1 to 12.
     */
    private int barLevel1 = 1, barLevel2 = 3, barLevel3 = 5, barLevel4 = 7;

    private float viewHeight = 0f, barWidth = 0f, barOffset = 0f, barStep = 0f;
    private Random random;

    public VisualizerFake(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Paint and Random are created in onMeasure, so a draw before the first measure does
        // nothing.
        if (paint == null) {
            return;
        }

        //bar 1
        if (barLevel1 == 1) {
            barLevel1++;
        } else if (barLevel1 == 12) {
            barLevel1--;
        } else if (random.nextBoolean()) {
            barLevel1++;
        } else {
            barLevel1--;
        }
        // Bars stand on a base barStep above the bottom and rise by level twelfths of the height
        // less both margins, so level 12 stops the same margin below the top.
        canvas.drawLine(barOffset, viewHeight - barStep, barOffset, viewHeight - barStep - (viewHeight - barStep * 2f) * barLevel1 / 12f, paint);

        //bar 2
        if (barLevel2 == 1) {
            barLevel2++;
        } else if (barLevel2 == 12) {
            barLevel2--;
        } else if (random.nextBoolean()) {
            barLevel2++;
        } else {
            barLevel2--;
        }
        // Bar centres are two bar widths apart; with a width of 70 the four bars sit at 5, 25, 45
        // and 65.
        canvas.drawLine(barOffset + barWidth * 2f, viewHeight - barStep, barOffset + barWidth * 2f, viewHeight - barStep - (viewHeight - barStep * 2f) * barLevel2 / 12f, paint);

        //bar 3
        if (barLevel3 == 1) {
            barLevel3++;
        } else if (barLevel3 == 12) {
            barLevel3--;
        } else if (random.nextBoolean()) {
            barLevel3++;
        } else {
            barLevel3--;
        }
        canvas.drawLine(barOffset + barWidth * 4f, viewHeight - barStep, barOffset + barWidth * 4f, viewHeight - barStep - (viewHeight - barStep * 2f) * barLevel3 / 12f, paint);

        //bar 4
        if (barLevel4 == 1) {
            barLevel4++;
        } else if (barLevel4 == 12) {
            barLevel4--;
        } else if (random.nextBoolean()) {
            barLevel4++;
        } else {
            barLevel4--;
        }
        // The last bar is placed from the right edge with the same half-bar offset.
        canvas.drawLine(getWidth() - barOffset, viewHeight - barStep, getWidth() - barOffset, viewHeight - barStep - (viewHeight - barStep * 2f) * barLevel4 / 12f, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        random = new Random();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.playing_list_violet));

        // Example: a 70 by 70 view gives bar width 10, offset 5 (half a bar, so round caps stay
        // inside) and a margin of about 5.8.
        barWidth = MeasureSpec.getSize(widthMeasureSpec) / 7f;
        barOffset = barWidth / 2f;
        barStep = viewHeight / 12f;

        paint.setStrokeWidth(barWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
    }

    private void init() {
    }

    public void setRunning(boolean isRunning) {
        this.running = isRunning;

        if (running) {
            // Removing before posting keeps a single redraw chain when setRunning(true) is called
            // repeatedly.
            removeCallbacks(drawTask);
            post(drawTask);
        } else {
            removeCallbacks(drawTask);
        }
    }
}
