/*
 * Glide bitmap transformation that shrinks the source by an integer sampling factor and then blurs
 * the small copy with RenderScript's intrinsic blur. The constructor lazily creates one
 * RenderScript context and one blur script, both held in static fields. blur() reuses a static
 * output allocation while successive bitmaps keep the same size, and it guards this shared state
 * with a class-wide lock. The disk cache key, equals and hashCode all depend on radius and
 * sampling. Any failure yields null rather than an exception.
 */
package app.concurrent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import app.util.ScreenUtils;
import jp.wasabeef.glide.transformations.BitmapTransformation;

import java.security.MessageDigest;

public class BlurTransformation extends BitmapTransformation {

    @Override
    public void updateDiskCacheKey(MessageDigest digest) {
        // Mixing radius and sampling into the key keeps blurs made with different settings from
        // sharing a cached result.
        digest.update(("jp.wasabeef.glide.transformations.BlurTransformation.1" + radius + sampling)
                .getBytes(Key.CHARSET));
    }

    @Override
    protected Bitmap transform(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        try {
            int width = toTransform.getWidth();
            int height = toTransform.getHeight();

            Bitmap.Config config = Bitmap.Config.ARGB_8888;
            // The pooled target has the downsampled size; for example a 600x480 source with
            // sampling 6 gives a 100x80 bitmap, so the blur runs over far fewer pixels.
            Bitmap bitmap = pool.get(width / sampling, height / sampling, config);
            if (bitmap == null || bitmap.isRecycled()) return null;
            bitmap.setDensity(toTransform.getDensity());

            Canvas canvas = new Canvas(bitmap);
            // Scaling the canvas by 1/sampling makes the full-size source, drawn at the origin,
            // exactly fill the smaller bitmap.
            canvas.scale(1 / (float) sampling, 1 / (float) sampling);
            Paint paint = new Paint();
            // Bitmap filtering smooths the downscale instead of picking single source pixels.
            paint.setFlags(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(toTransform, 0, 0, paint);

            bitmap = blur(bitmap, radius);

            if (bitmap == null || bitmap.isRecycled()) return null;

            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Static state shared by every instance: the size the cached output allocation was made for
     * (-1 before the first blur), the RenderScript context, that allocation and the blur script.
     */
    private static int cachedWidth = -1;
    private static int cachedHeight = -1;
    private static RenderScript renderScript;
    private static Allocation tmpAllocation;
    private static ScriptIntrinsicBlur blurScript;

    private boolean matchesCache(Bitmap bitmap) {
        return bitmap.getHeight() == cachedHeight && bitmap.getWidth() == cachedWidth;
    }

    /**
     * Blurs the bitmap in place and returns the same object; transform always passes an ARGB_8888
     * bitmap, which matches the four-byte U8_4 element the script was created with.
     */
    public final Bitmap blur(Bitmap bitmap, float radius) {
        // The lock is needed because the output allocation, the cached size and the script's input
        // are static and shared by all instances and threads.
        synchronized (BlurTransformation.class) {

            Allocation input = Allocation.createFromBitmap(renderScript, bitmap);
            final Allocation output;

            // Reuses the output allocation when the size matches the previous call; otherwise the
            // old one is destroyed, and a new one with the input's type replaces it and records
            // its size.
            if (matchesCache(bitmap)) {
                output = tmpAllocation;
            } else {
                if (tmpAllocation != null) {
                    tmpAllocation.destroy();
                }
                tmpAllocation = Allocation.createTyped(renderScript, input.getType());
                output = tmpAllocation;

                cachedWidth = bitmap.getWidth();
                cachedHeight = bitmap.getHeight();
            }

            blurScript.setRadius(radius);
            blurScript.setInput(input);
            // The script writes the blurred pixels into output, and copyTo then puts them back
            // over the bitmap's own pixels.
            blurScript.forEach(output);

            output.copyTo(bitmap);

            // Only the per-call input allocation is destroyed; the output stays cached for the
            // next bitmap of the same size.
            input.destroy();

            return bitmap;
        }
    }

    /**
     * Defaults used by the shorter constructors; RenderScript's blur accepts radii up to 25.
     */
    private static int defaultRadius = 25;
    private static int defaultSampling = 6;

    private int radius;
    private int sampling;

    public BlurTransformation() {
        this(defaultRadius, defaultSampling);
    }

    public BlurTransformation(int radius) {
        this(radius, defaultSampling);
    }

    /**
     * Creates the shared context only once, and from the application context rather than a
     * caller's; the blur script is likewise built once, for four 8-bit channels per pixel.
     */
    public BlurTransformation(int radius, int sampling) {
        this.radius = radius;
        this.sampling = sampling;

        if (renderScript == null) {
            renderScript = RenderScript.create(ScreenUtils.getAppContext());
        }

        if (blurScript == null) {
            blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two instances are equal when radius and sampling match, the same two values that feed
        // the cache key.
        if (o instanceof BlurTransformation) {
            BlurTransformation with = (BlurTransformation) o;
            return with.radius == radius && with.sampling == sampling;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Example: radius 25 and sampling 6 give 737513610 + 25000 + 60 = 737538670.
        return 737513610 + radius * 1000 + sampling * 10;
    }

    @Override
    public String toString() {
        return "BlurTransformation(radius=" + radius + ", sampling=" + sampling + ")";
    }
}
