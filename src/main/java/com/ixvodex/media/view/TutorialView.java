/*
 * Both public entry points turn the target into a rectangle in this view's coordinates and pass it
 * to open. open stores the hint's key and follow-up, sizes the circle, places the text above or
 * below it, flags TutorialManager active and makes the overlay visible. dispatchDraw dims an
 * offscreen layer, clears the circle out of it, and then lets the icon and text draw on top.
 * dismiss undoes open in reverse and is guarded, so only the first tap after a show takes effect.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.concurrent.TutorialManager;

/**
 * Full-screen overlay for one-time hints: it dims the screen except a circle around the thing
 * the hint is about and shows the hint's text next to it. It starts hidden. A tap anywhere
 * dismisses it, records the hint's key as shown (TutorialManager) and then calls the hint's
 * Refreshable, which may show the next hint.
 */
public class TutorialView extends FrameLayout {
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView messageView;
    private final ImageView iconView;
    private float holeX, holeY, holeRadius;
    private String key;
    private Refreshable next;

    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // CLEAR erases pixels instead of painting them, which cuts the hole in the dimmed layer
        // saved in dispatchDraw.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(dp(2));

        iconView = new ImageView(context);
        // The icon starts at zero size; show gives it real layout params before making it visible.
        addView(iconView, new LayoutParams(0, 0));
        messageView = new TextView(context);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(dp(24), dp(12), dp(24), dp(12));
        addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setWillNotDraw(false);
        // A clickable overlay consumes taps on the dimmed area, so views beneath it never receive
        // them while a hint is showing.
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setVisibility(GONE);
    }

    /**
     * Points the hint at target, a view laid out in the same window.
     */
    public void showTutorial(View target, String message, String key, Refreshable next) {
        // Both positions are window coordinates, so subtracting gives the target's offset inside
        // this view. For example, a target at (100, 600) with this view at (0, 80) yields (100,
        // 520).
        int[] mine = new int[2];
        int[] its = new int[2];
        getLocationInWindow(mine);
        target.getLocationInWindow(its);
        iconView.setVisibility(GONE);
        open(its[0] - mine[0], its[1] - mine[1], target.getWidth(), target.getHeight(), message, key, next);
    }

    /**
     * Draws icon at location (x, y in this view) with size (width, height) and points the hint
     * at it.
     */
    public void show(Drawable icon, String message, String key, int[] size, int[] location, Refreshable next) {
        LayoutParams lp = new LayoutParams(size[0], size[1]);
        lp.leftMargin = location[0];
        lp.topMargin = location[1];
        iconView.setLayoutParams(lp);
        iconView.setImageDrawable(icon);
        iconView.setVisibility(VISIBLE);
        open(location[0], location[1], size[0], size[1], message, key, next);
    }

    private void open(int x, int y, int width, int height, String message, String key, Refreshable next) {
        this.key = key;
        this.next = next;
        holeX = x + width / 2f;
        holeY = y + height / 2f;
        // The circle covers the longer side plus a margin. For a 48 by 96 target at density 2, the
        // radius is 48 + 16 = 64.
        holeRadius = Math.max(width, height) / 2f + dp(8);
        messageView.setText(message);
        // The text goes below the circle when the circle is in the upper half, else above it.
        int parentHeight = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        LayoutParams lp = (LayoutParams) messageView.getLayoutParams();
        if (holeY < parentHeight / 2f) {
            lp.gravity = Gravity.TOP;
            // For example, with height 1000, holeY 300, radius 50 and an 8dp margin of 16px, the
            // text's top margin is 366.
            lp.topMargin = (int) (holeY + holeRadius) + dp(8);
            lp.bottomMargin = 0;
        } else {
            lp.gravity = Gravity.BOTTOM;
            // With holeY 800 and the same numbers, the bottom margin is 1000 - 750 + 16 = 266,
            // which keeps the text 16px above the circle.
            lp.bottomMargin = parentHeight - (int) (holeY - holeRadius) + dp(8);
            lp.topMargin = 0;
        }
        messageView.setLayoutParams(lp);
        TutorialManager.getInstance().setActive(true);
        setVisibility(VISIBLE);
        // Moves the overlay to the end of its parent's child order, so it draws over siblings
        // added after it.
        bringToFront();
        invalidate();
    }

    public void dismiss() {
        // The guard makes a second tap or call a no-op, so the key is recorded and next runs only
        // once per show.
        if (getVisibility() != VISIBLE) return;
        setVisibility(GONE);
        TutorialManager.getInstance().setActive(false);
        if (key != null) {
            TutorialManager.getInstance().setShown(key);
        }
        // next is cleared before refresh runs, so a refresh that calls show again keeps the new
        // follow-up instead of having it wiped.
        Refreshable then = next;
        next = null;
        if (then != null) {
            then.refresh();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing into a separate layer means CLEAR removes only the dim colour, not anything
        // already on the canvas beneath this view.
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(0xB3000000);
        canvas.drawCircle(holeX, holeY, holeRadius, clearPaint);
        canvas.restoreToCount(save);
        // The ring is drawn after the layer is restored, so the cleared hole does not erase it.
        canvas.drawCircle(holeX, holeY, holeRadius, ringPaint);
        // Children draw last, so the icon and text sit on top of the dim and the ring.
        super.dispatchDraw(canvas);
    }

    private int dp(float value) {
        // Rounds to the nearest pixel. For example, dp(2) at density 1.5 is 3.0 + 0.5, which
        // truncates to 3.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
