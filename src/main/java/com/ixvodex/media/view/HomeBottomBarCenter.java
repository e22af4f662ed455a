/*
 * A round centre button for a bottom bar that shows the current track's cover art, ringed by a
 * gradient circle and a progress arc. setAudio loads the art in the same way as the mini player
 * bar: a fresh CancellationSignal and Glide target per load, with a result shown only if its
 * target is still the newest. setProgress turns the playback position into the arc's sweep angle
 * and redraws. dispatchDraw paints the ring and arc over the children. The constructor reads the
 * progressColor attribute before initView builds the paints, so that colour reaches progressPaint.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.Transition;
import com.ixvodex.media.media.AudioData;
import com.redplayer.redmusicplayer.musicplayer.R;

import app.text.StringUtils;
import app.concurrent.ImageUtils;
import app.concurrent.TaskRunner;

public class HomeBottomBarCenter extends RelativeLayout {
    /**
     * Arc colour. It must be set before initView runs, because progressPaint copies it once there.
     */
    private int progressColor = Color.WHITE;
    private ImageView iconView;
    private Paint ringPaint, progressPaint;
    private Animation rotateAnimation;
    /**
     * Starts at 0, so a first setAudio for a track with id 0 loads art only when forced or
     * playing.
     */
    private long currentId = 0;
    private CancellationSignal cancelSignal;
    /**
     * Arc length in degrees, set by setProgress and read by dispatchDraw.
     */
    private float sweepAngle = 0;
    /**
     * Newest Glide target. loadCover's callback shows a result only while it matches this field.
     */
    private com.bumptech.glide.request.target.CustomTarget<Drawable> coverTarget;

    public HomeBottomBarCenter(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without XML attributes the defaults stay, and the arc stays white.
        if (attrs != null) {
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.HomeBottomBarCenter);
            setAttributes(attributes);
            attributes.recycle();
        }
        initView();
    }

    private void initView() {
        // The ring's shader is set on every draw in dispatchDraw, since it depends on the current
        // size.
        this.ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStrokeWidth(StringUtils.dpToPx(getContext(), 4));
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);

        this.progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(progressColor);
        progressPaint.setStrokeWidth(StringUtils.dpToPx(getContext(), 4));
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        // Square caps make the arc's ends flat, extended by half the stroke width.
        progressPaint.setStrokeCap(Paint.Cap.SQUARE);

        View view = RelativeLayout.inflate(getContext(), R.layout.view_home_bottom_bar_center, null);
        addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.iconView = view.findViewById(R.id.view_home_bottom_bar_center_iv);

        this.rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_view);
        this.rotateAnimation.setFillAfter(true);
        this.rotateAnimation.setFillBefore(true);
        this.rotateAnimation.setFillEnabled(true);
    }

    /**
     * Posted so the pivot uses the laid-out size. The spin is skipped when the icon already has an
     * animation, and a fresh animation is loaded on each start.
     */
    private void startRotation() {
        post(new Runnable() {
            @Override
            public void run() {
                if (iconView != null && iconView.getAnimation() == null) {
                    iconView.setPivotX(getWidth() / 2f);
                    iconView.setPivotY(getHeight() / 2f);
                    rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_view);
                    rotateAnimation.setFillAfter(true);
                    rotateAnimation.setFillBefore(true);
                    rotateAnimation.setFillEnabled(true);
                    iconView.startAnimation(rotateAnimation);
                }
            }
        });
    }

    private void setAttributes(TypedArray attributes) {
        // Index 0 is progressColor, the only attribute of R.styleable.HomeBottomBarCenter. When
        // it is absent, the arc stays white.
        if (attributes.hasValue(0))
            this.progressColor = attributes.getColor(0, Color.WHITE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The radius is half the shorter side minus 6 dp, so the 4 dp strokes stay inside the
        // bounds. For example, a 200 by 160 px view gives 80 px minus 6 dp.
        float r = (getWidth() < getHeight() ? getWidth() : getHeight()) / 2f;
        r -= StringUtils.dpToPxFloat(getContext(), 6f);
        // The sweep gradient starts and ends on the same colour, so it wraps around the centre
        // without a visible seam.
        Shader mShader = new SweepGradient(getWidth() / 2, getHeight() / 2, new int[]{Color.parseColor("#A3AEF9"), Color.parseColor("#A7B0FC"), Color.parseColor("#26EDFE"), Color.parseColor("#A3AEF9")}, null);
        ringPaint.setShader(mShader);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, r, this.ringPaint);
        // The arc starts at the top (-90 degrees) and runs clockwise by sweepAngle, over the full
        // ring drawn just before it.
        canvas.drawArc(new RectF(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r), -90f, sweepAngle, false, progressPaint);
    }

    public void stopRotation() {
        if (this.iconView != null)
            this.iconView.clearAnimation();
    }

    public void setProgress(final long position, final long duration) {
        // A negative position or a duration of zero or less is ignored, which also keeps the
        // division below away from zero.
        if (position < 0 || duration <= 0) return;
        // For example, position 45000 over duration 180000 gives 90 degrees, a quarter ring.
        this.sweepAngle = position * 360f / duration;
        invalidate();
    }

    /**
     * Adds the same 6 dp padding that setAudio uses before it sets a plain resource icon.
     */
    public void setIconResource(int resourceId) {
        this.iconView.setPadding(StringUtils.dpToPx(getContext(), 6), StringUtils.dpToPx(getContext(), 6), StringUtils.dpToPx(getContext(), 6), StringUtils.dpToPx(getContext(), 6));
        this.iconView.setImageResource(resourceId);
    }

    public void setAudio(AudioData data, boolean forceLoad, boolean isPlaying) {
        if (data == null)
            return;
        // The 6 dp padding is applied on every call, even when no new art is loaded.
        this.iconView.setPadding(StringUtils.dpToPx(getContext(), 6), StringUtils.dpToPx(getContext(), 6), StringUtils.dpToPx(getContext(), 6), StringUtils.dpToPx(getContext(), 6));
        // The reload rule is the same as in the mini player bar: forced, a new id, or playing.
        if (forceLoad || currentId != data.getId() || isPlaying) {
            currentId = data.getId();
            if (this.cancelSignal != null && !this.cancelSignal.isCanceled())
                this.cancelSignal.cancel();
            this.cancelSignal = new CancellationSignal();
            this.coverTarget = null;

            RequestBuilder<Drawable> requestBuilder = null;
            if (TextUtils.isEmpty(data.getAlbumArt())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    final CancellationSignal signal = this.cancelSignal;
                    TaskRunner.INSTANCE.execute(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap loadedThumbnail;
                            try {
                                // The system thumbnail is requested at the list thumbnail
                                // dimension, with this load's signal, so a cancel from a newer
                                // load can stop it.
                                loadedThumbnail = getContext().getContentResolver().loadThumbnail(Uri.parse(data.getUri()), new Size(getContext().getResources().getDimensionPixelSize(R.dimen.list_all_thumbnail_size), getContext().getResources().getDimensionPixelSize(R.dimen.list_all_thumbnail_size)), signal);
                            } catch (Exception ex) {
                                loadedThumbnail = null;
                            }
                            final Bitmap thumbnail = loadedThumbnail;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // The result is dropped if a newer setAudio cancelled this
                                    // load or the view is detached. Otherwise it falls back to the
                                    // id's thumbnail file when the bitmap is null or recycled.
                                    if (signal.isCanceled() || !isAttachedToWindow())
                                        return;
                                    if (thumbnail != null && !thumbnail.isRecycled())
                                        loadCover(Glide.with(getContext()).load(thumbnail).apply(RequestOptions.circleCropTransform()), isPlaying);
                                    else
                                        loadCover(Glide.with(getContext()).load(ImageUtils.getAudioThumbnailFile(data.getId())).apply(RequestOptions.circleCropTransform()), isPlaying);
                                }
                            });
                        }
                    });
                    return;
                } else {
                    requestBuilder = Glide.with(getContext()).load(ImageUtils.getAudioThumbnailFile(data.getId())).apply(RequestOptions.circleCropTransform());
                }
            } else {
                // An album-art path is loaded through the disk cache only, bypassing the memory
                // cache, and cropped to a circle.
                requestBuilder = Glide.with(getContext()).load(data.getAlbumArt()).diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).apply(RequestOptions.circleCropTransform());
            }
            loadCover(requestBuilder, isPlaying);
        }
    }

    /**
     * Stores a new target as the newest and starts the request, so any earlier target's result is
     * ignored when it arrives.
     */
    private void loadCover(RequestBuilder<Drawable> requestBuilder, final boolean isPlaying) {
        coverTarget = new com.bumptech.glide.request.target.CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                if (iconView != null && this == coverTarget) {
                    // The colour filter is cleared, so the cover shows in its own colours.
                    iconView.clearColorFilter();
                    iconView.setImageDrawable(resource);
                    if (isPlaying)
                        startRotation();
                }
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }
        };
        requestBuilder.into(coverTarget);
    }
}
