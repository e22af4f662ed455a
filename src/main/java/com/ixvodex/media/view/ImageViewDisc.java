/*
 * An image view drawn as a record: after the image it paints two outer rings and a two-layer
 * centre dot, and it can start a delayed rotation. All circles are centred on the view, and the
 * ring radii come from its width only.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.redplayer.redmusicplayer.musicplayer.R;

import app.text.StringUtils;

public class ImageViewDisc extends androidx.appcompat.widget.AppCompatImageView {
    private Paint paint;
    private Animation rotateAnimation;

    public ImageViewDisc(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A single animation instance, loaded once here and reused by every start.
        this.rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_disc);
        this.rotateAnimation.setFillAfter(true);
        this.rotateAnimation.setFillBefore(true);
        this.rotateAnimation.setFillEnabled(true);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // dispatchDraw runs after the image is drawn, so the rings and dot are painted over it.
        super.dispatchDraw(canvas);
        //disc
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#262527"));
        paint.setStrokeWidth(StringUtils.dpToPx(getContext(), 6));
        // The stroke straddles the radius: a 6 dp stroke at half width minus 3 dp reaches exactly
        // to the view's edge.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - StringUtils.dpToPx(getContext(), 3), paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#571153"));
        paint.setStrokeWidth(StringUtils.dpToPx(getContext(), 2));
        // A 2 dp stroke at half width minus 1 dp also ends at the edge, painted over the outer
        // part of the first ring.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - StringUtils.dpToPx(getContext(), 1), paint);

        //center circle
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        // A 28 dp filled circle, then an 8 dp circle painted over its middle.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, StringUtils.dpToPx(getContext(), 28), paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#EAEAEA"));
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, StringUtils.dpToPx(getContext(), 8), paint);
    }

    public void startRotation() {
        // A start is only scheduled while the view is visible and has no animation. Both checks
        // run at call time, not when the delay ends.
        if (getVisibility() == View.VISIBLE)
            if (getAnimation() == null) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 400 ms after the call.
                        startAnimation(rotateAnimation);
                    }
                }, 400);
            }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
