/*
 * Adds circular-reveal drawing to a CardView, which is built from context and XML attributes. All
 * reveal state, caching, drawing and opacity are handed to a CircularRevealHelper that wraps this
 * card. The helper gets the card's own painting and opacity back through actualDraw and
 * actualIsOpaque.
 */
package circularreveal.cardview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import com.google.android.material.circularreveal.CircularRevealHelper;
import com.google.android.material.circularreveal.CircularRevealWidget;

public class CircularRevealCardView extends CardView implements CircularRevealWidget {
    /**
     * Set after the CardView constructor finishes, so any draw or isOpaque call made during that
     * constructor sees null.
     */
    private CircularRevealHelper revealHelper;

    protected CircularRevealCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        revealHelper = new CircularRevealHelper(this);
    }

    @Override
    public void buildCircularRevealCache() {
        revealHelper.buildCircularRevealCache();
    }

    @Override
    public void destroyCircularRevealCache() {
        revealHelper.destroyCircularRevealCache();
    }

    @Override
    public void draw(Canvas canvas) {
        // While the helper is still null, the card draws itself normally rather than failing.
        if (revealHelper != null) {
            revealHelper.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    /**
     * Goes straight to CardView's draw, skipping the override above, so drawing the content from
     * the helper cannot recurse.
     */
    @Override
    public void actualDraw(Canvas canvas) {
        super.draw(canvas);
    }

    /**
     * Reports CardView's own opacity, ignoring the reveal, for use by the helper.
     */
    @Override
    public boolean actualIsOpaque() {
        return super.isOpaque();
    }

    public Drawable getCircularRevealOverlayDrawable() {
        return revealHelper.getCircularRevealOverlayDrawable();
    }

    @Override
    public int getCircularRevealScrimColor() {
        return revealHelper.getCircularRevealScrimColor();
    }

    @Override
    public RevealInfo getRevealInfo() {
        return revealHelper.getRevealInfo();
    }

    @Override
    public boolean isOpaque() {
        // Falls back to CardView's answer only while construction is still running.
        if (revealHelper != null) {
            return revealHelper.isOpaque();
        }
        return super.isOpaque();
    }

    @Override
    public void setCircularRevealOverlayDrawable(Drawable drawable) {
        revealHelper.setCircularRevealOverlayDrawable(drawable);
    }

    @Override
    public void setCircularRevealScrimColor(int color) {
        revealHelper.setCircularRevealScrimColor(color);
    }

    @Override
    public void setRevealInfo(RevealInfo revealInfo) {
        revealHelper.setRevealInfo(revealInfo);
    }
}
