/*
 * DrawableWrapper with static helpers that work out shadow padding from the shadow size and corner
 * radius. A rounded corner adds radius × (1 − cos 45°) to the padding when addPadding is set.
 */
package shape;

import android.graphics.Rect;

import androidx.appcompat.graphics.drawable.DrawableWrapper;

public class ShadowDrawable extends DrawableWrapper {
    /**
     * Roughly 0.7071, so 1 − COS_45 is roughly 0.2929 of the corner radius.
     */
    static final double COS_45 = Math.cos(Math.toRadians(45.0d));

    protected ShadowDrawable() {
        super(null);
    }

    /**
     * Example: size 4, radius 10, addPadding true gives 4 + 10 × 0.2929 ≈ 6.93; with addPadding
     * false it is just 4.
     */
    public static float calculateHorizontalPadding(float maxShadowSize, float cornerRadius, boolean addPadding) {
        if (addPadding) {
            return (float) (((double) maxShadowSize) + (((double) cornerRadius) * (1.0d - COS_45)));
        }
        return maxShadowSize;
    }

    public void setCornerAndShadowSize(float radius, float maxShadowSize) {
        throw null;
    }

    public final void setCornerRadius(float radius) {
        throw null;
    }

    public float getCornerRadius() {
        throw null;
    }

    public void setShadowSize(float size) {
        throw null;
    }

    @Override
    public boolean getPadding( Rect padding) {
        throw null;
    }

    /**
     * The vertical side uses 1.5 times the shadow size. With size 4 and radius 10 that gives 6 +
     * 2.93 ≈ 8.93, or 6 when addPadding is false.
     */
    public static float calculateVerticalPadding(float maxShadowSize, float cornerRadius, boolean addPadding) {
        if (addPadding) {
            return (float) (((double) (maxShadowSize * 1.5f)) + ((1.0d - COS_45) * ((double) cornerRadius)));
        }
        return 1.5f * maxShadowSize;
    }
}
