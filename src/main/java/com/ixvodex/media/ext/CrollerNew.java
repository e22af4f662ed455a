/*
 * Draws a circular dial: a background arc, a coloured progress arc covering part of it, a rotated
 * knob image, two small icons along the bottom edge and a number below. The progress is held in
 * progressValue with an offset of 2, so the public value is progressValue - 2 and the stored range
 * is min + 2 to max + 2. Dragging around the centre changes the value by the number of angular
 * steps crossed. Pressing either bottom icon steps it by one and, after a one-second hold, repeats
 * every 100 ms through repeatRunnable. onMeasure must run before drawing and touch handling
 * because it sets the centre and radii they use, and onDraw reports the current value to the
 * listener on every pass.
 */
package com.ixvodex.media.ext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.text.StringUtils;

import androidx.core.content.ContextCompat;

import com.alnolor.base.model.BaseTypeface;
import com.redplayer.redmusicplayer.musicplayer.R;

public class CrollerNew extends View {

    private int max;
    private int min;
    private int startOffset;
    /**
     * -1 means derive it: onDraw replaces it with 360 - 2 * startOffset, giving 300 degrees for
     * the default offset of 30.
     */
    private int sweepAngle;
    /**
     * Stored with the offset of 2, so the starting value of 3 reads as a progress of 1.
     */
    private float progressValue = 3;
    private Paint textPaint;
    private Paint progressPaint;
    private Paint arcPaint;
    private ProgressListener listener;
    /**
     * These hold step indices rather than degrees: the touch angle is measured clockwise from the
     * bottom of the dial and scaled into max + 5 buckets.
     */
    private float touchAngle = 0;
    private float lastTouchAngle = 0;
    private float strokeWidth;
    private float viewSize;
    private float center;
    private float arcRadius;
    private float knobRadius;
    private RectF arcRect;
    private Drawable leftIcon;
    private Drawable rightIcon;
    private Drawable knobIcon;
    private int leftButtonX;
    private int rightButtonX;
    private int buttonY;
    private int buttonSize;
    /**
     * -1 while the left icon is held, 1 for the right icon and 0 otherwise; repeatRunnable and
     * ACTION_UP read it to decide which way to step.
     */
    private int touchTarget = 0;

    public CrollerNew(Context context, AttributeSet attrs) {
        super(context, attrs);

        max = 20;
        min = 0;
        startOffset = 30;
        sweepAngle = -1;

        readAttributes(context, attrs);

        initPaints();
    }


    private void initPaints() {
        // Icon side length is 20 dp converted to pixels and is used for hit tests as well as
        // drawing.
        buttonSize = StringUtils.dpToPx((getContext()), 20);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(BaseTypeface.getInstance().getRegular());
        textPaint.setTextSize(getContext().getResources().getDimension(R.dimen._10sdp));

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(Color.BLACK);
        arcPaint.setStyle(Paint.Style.STROKE);


        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);

        arcRect = new RectF();

        leftIcon = getResources().getDrawable(2131231222);
        rightIcon = getResources().getDrawable(2131231160);

        knobIcon = getResources().getDrawable(R.drawable.booster_control);

        progressPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CrollerNew);

        int attributeCount = typedArray.getIndexCount();

        for (int i = 0; i < attributeCount; i++) {
            int attr = typedArray.getIndex(i);

            // Indices refer to R.styleable.CrollerNew. setMax and setMin clamp against each
            // other, so a min read before max is checked against the default max of 20.
            if (attr == R.styleable.CrollerNew_progress){
                setProgress(typedArray.getInt(attr, 1));
            } else if (attr == R.styleable.CrollerNew_sweepAngle) {
                setSweepAngle(typedArray.getInt(attr, -1));
            } else if (attr == R.styleable.CrollerNew_startOffset) {
                setStartOffset(typedArray.getInt(attr, 30));
            } else if (attr == R.styleable.CrollerNew_max) {
                setMax(typedArray.getInt(attr, 20));
            } else if (attr == R.styleable.CrollerNew_min) {
                setMin(typedArray.getInt(attr, 0));
                // Reading min also resets the value to that minimum, which replaces any progress
                // attribute handled earlier in the loop.
                progressValue = min + 2;
            }
        }

        typedArray.recycle();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Asking the parent not to intercept on the first touch keeps a scrolling container from
        // taking over a circular drag.
        if (getParent() != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(event);
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public int getProgress() {
        // Removes the storage offset and truncates the float to an int.
        return (int) (progressValue - 2);
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getSweepAngle() {
        return sweepAngle;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Fires on every redraw, including redraws where the value has not changed.
        if (listener != null)
            listener.onProgressChanged((int) (progressValue - 2));

        if (sweepAngle == -1) {
            sweepAngle = 360 - startOffset * 2;
        }

        // Only the upper side is capped for drawing, so a value set above max through setProgress
        // draws as a full arc.
        float v = Math.min(progressValue, max + 2);

        arcRect.set(center - arcRadius, center - arcRadius, center + arcRadius, center + arcRadius);
        arcPaint.setStrokeWidth(strokeWidth);
        // Canvas angles run clockwise from three o'clock, so the track starts startOffset degrees
        // past the bottom; with the defaults it starts at 120 and runs for 300 degrees, leaving a
        // 60-degree gap centred at the bottom.
        canvas.drawArc(arcRect, 90 + startOffset, sweepAngle, false, arcPaint);

        progressPaint.setStrokeWidth(strokeWidth);

        // The filled length is progress times degrees per unit: with max 20 and a sweep of 300, a
        // progress of 10 fills 150 degrees.
        canvas.drawArc(arcRect, 90 + startOffset, ((v-2) * (sweepAngle /  (float) max)), false, progressPaint);

        // The knob turns with the end of the progress arc, 90 degrees beyond the arc angle; at
        // progress 0 with the defaults the rotation is 210.
        int rotation = 180 + startOffset + ((int) ((v-2) * (sweepAngle /  (float) max)));

        canvas.save();
        canvas.rotate(rotation, center, center);
            knobIcon.setBounds(
                (int) (center - knobRadius), (int) (center - knobRadius),
                (int) (center + knobRadius), (int) (center + knobRadius));
            knobIcon.draw(canvas);
        canvas.restore();

        //绘制图标
        leftButtonX = (int) (center - arcRadius);
        // The icons sit on the bottom edge, aligned with the arc's left and right extents. These
        // positions are also the hit areas onTouchEvent tests, so a touch before the first draw is
        // checked against zero values.
        buttonY = getHeight() - buttonSize;
        leftIcon.setBounds(
            leftButtonX, buttonY,
            leftButtonX + buttonSize, buttonY + buttonSize);
        leftIcon.draw(canvas);

        rightButtonX = (int) (center + arcRadius - buttonSize);
        rightIcon.setBounds(
            rightButtonX, buttonY,
            rightButtonX + buttonSize, buttonY + buttonSize);
        rightIcon.draw(canvas);

        //draw value
        String texttodraw = ((int) (progressValue-2-10))+"";
        canvas.drawText(texttodraw,
                getWidth() / 2f - textPaint.measureText(texttodraw) / 2f,
                getHeight(), textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the width is used, so the view is square whatever height is offered.
        int minDimension = MeasureSpec.getSize(widthMeasureSpec);

        setMeasuredDimension(minDimension, minDimension);

        viewSize = minDimension;

        center = viewSize / 2;
        // For a 400 px width: center 200, arcRadius 162.5, knobRadius 139.75 and a stroke of about
        // 18.1.
        arcRadius = center * 0.8125f;
        knobRadius = arcRadius * 0.86f ;
        strokeWidth = arcRadius / 9f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (listener != null)
                    listener.onDisabledTouch();
            }
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            // atan2 gives 0 at three o'clock, with positive angles clockwise because screen y
            // grows downward; subtracting 90 and wrapping puts 0 at the bottom and maps the angle
            // into (0, 360].
            lastTouchAngle = (float) (Math.atan2(y - center, x - center) * 180 / Math.PI);
            lastTouchAngle -= 90;
            if (lastTouchAngle <= 0)
                lastTouchAngle += 360;
            // Quantises into max + 5 steps. With max 20, a touch straight left of centre gives 180
            // - 90 = 90 degrees, and 90 / 360 * 25 = 6.25, which is step 6.
            lastTouchAngle = (float) Math.floor(lastTouchAngle / 360f * (max + 5));

            //检查是否按对了按钮
            if (y >= buttonY - 12  && y <= buttonY + buttonSize + 12) {
                float margin = 12f;
                if (x >= leftButtonX - margin && x <= leftButtonX + buttonSize + margin) {
                    touchTarget = -1;

                    removeCallbacks(repeatRunnable);
                    // The first repeat waits one second, so a quick tap is handled only by
                    // ACTION_UP.
                    postDelayed(repeatRunnable, 1000);

                    return true;
                } else if (x >= rightButtonX - margin && x <= rightButtonX + buttonSize + margin) {
                    touchTarget = 1;

                    removeCallbacks(repeatRunnable);
                    postDelayed(repeatRunnable, 1000);

                    return true;
                }
            }

            touchTarget = 0;
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float x = event.getX();
            float y = event.getY();

            //检查滑动手指是否离开按钮
            if (y < buttonY - 12  || y > buttonY + buttonSize + 12) {
                removeCallbacks(repeatRunnable);
                touchTarget = 0;
            } else if (x < leftButtonX - 12 || x > rightButtonX + buttonSize + 12 ||
                    (x > leftButtonX + buttonSize + 12 && x < rightButtonX - 12)) {
                removeCallbacks(repeatRunnable);
                touchTarget = 0;
            }

            touchAngle = (float) (Math.atan2(y - center, x - center) * 180 / Math.PI);
            touchAngle -= 90;
            if (touchAngle <= 0)
                touchAngle += 360;
            touchAngle = (float) Math.floor(touchAngle / 360f * (max + 5));

            // Detects wrapping across the bottom seam, where step values jump between 0 and about
            // max + 4. With max 20, moving from below step 6 to above step 18 counts as one step
            // down, and the reverse counts as one step up, instead of adding the raw jump.
            boolean decrease = touchAngle / (max + 4) > 3 / 4f
                    && (lastTouchAngle - 0) / (max + 4) < 1 / 4f;

            boolean increase = lastTouchAngle / (max + 4) > 3 / 4f
                    && (touchAngle - 0) / (max + 4) < 1 / 4f;

            if (decrease) {
                progressValue--;
                if (progressValue < min + 2)
                    progressValue = min + 2;
            } else if (increase) {
                progressValue++;
                if (progressValue > max + 2)
                    progressValue = max + 2;
            } else {
                // Otherwise the step difference is added directly and then clamped to the stored
                // range.
                progressValue += touchAngle - lastTouchAngle;
                if (progressValue > max + 2)
                    progressValue = max + 2;
                if (progressValue < min + 2)
                    progressValue = min + 2;
            }

            // Each move is measured against the previous event, not against the press point.
            lastTouchAngle = touchAngle;

            invalidate();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(repeatRunnable);
            touchTarget = 0;
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            removeCallbacks(repeatRunnable);

            //单击左右键才执行
            float x = event.getX();
            float y = event.getY();

            // A tap counts only if the press started on an icon, no move cancelled it and the
            // finger is still in the strip. Because repeatRunnable leaves touchTarget set,
            // releasing after a repeat run adds one more step.
            if (touchTarget == 0 || y < buttonY - 12  || y > buttonY + buttonSize + 12) {
                return true;
            }

            float margin = 12f;
            if (x >= leftButtonX - margin && x <= leftButtonX + buttonSize + margin) {
                // The value changes only while there is room below min, so no clamp is needed
                // here.
                if (progressValue - 2 > min) {
                    progressValue--;
                    invalidate();
                }
                touchTarget = 0;
            } else if (x >= rightButtonX - margin && x <= rightButtonX + buttonSize + margin) {
                if (progressValue - 2 < max) {
                    progressValue++;
                    invalidate();
                }
                touchTarget = 0;
            }

            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setMax(int max) {
        // A max below the current min is raised to min, and setMin does the reverse, so these
        // setters never leave min above max.
        if (max < min) {
            this.max = min;
        } else {
            this.max = max;
        }
        invalidate();
    }

    public void setMin(int min) {
        // Negative values become 0 and values above max become max.
        if (min < 0) {
            this.min = 0;
        } else if (min > max) {
            this.min = max;
        } else {
            this.min = min;
        }
        invalidate();
    }

    public void setOnProgressChangedListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        // Stores the value with the offset of 2 and without clamping.
        progressValue = progress + (1 + 1);

        invalidate();
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
        invalidate();
    }

    public void setSweepAngle(int sweepAngle) {
        this.sweepAngle = sweepAngle;
        invalidate();
    }

    private Runnable repeatRunnable = new Runnable() {

        @Override
        public void run() {
            // Removing any queued copy first keeps a single chain of repeats running.
            removeCallbacks(repeatRunnable);

            if (touchTarget == -1) {
                // Stops rescheduling once the bound is reached; removeCallbacks on move, cancel or
                // release also stops the chain.
                if (progressValue - (1 + 1) > min) {
                    progressValue--;
                    invalidate();

                    postDelayed(this, 100);
                }
            } else if (touchTarget == 1) {
                if (progressValue - (1 + 1) < max) {
                    progressValue++;
                    invalidate();

                    postDelayed(this, 100);
                }
            }
        }
    };

    /**
     * onDisabledTouch is sent on a press while the view is disabled; such touches are consumed
     * without changing the value.
     */
    public interface ProgressListener {
        void onProgressChanged(int progress);
        void onDisabledTouch();
    }
}
