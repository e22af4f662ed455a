/*
 * Base activity that sets the window background from the AppPrefs theme settings: a colour
 * resource in colour mode, or otherwise a Glide-loaded image, blurred when a blur value is set,
 * under a black overlay whose alpha comes from the overlay setting. Unlike WallpaperActivity, it
 * applies the background inside onCreate, straight after super.onCreate, and onPostCreate only
 * refreshes the overlay. applyBackground, updateOverlay and removeOverlay share the overlayView
 * field. While EventBus is registered, theme-change events re-apply the background and tutorial
 * events are handed to getTutorialView.
 */
package app.theme;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import app.concurrent.ArtworkInfo;
import app.concurrent.BlurTransformation;
import app.dialog.AppPrefs;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.alnolor.base.activity.BaseActivity;
import com.ixvodex.media.app.App;
import com.ixvodex.media.view.Refreshable;
import com.ixvodex.media.view.TutorialView;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WallpaperBackgroundActivity extends BaseActivity {
    public App app;
    /**
     * Null until updateOverlay first needs it, and null again after removeOverlay; otherwise the
     * same view is reused.
     */
    private View overlayView = null;

    public void updateOverlay() {
        // Failures here, such as a null content view, are swallowed, so the overlay stays
        // unchanged.
        try {
            if (AppPrefs.getInstance2().getThemeStyle() == AppPrefs.ThemeStyle.IMAGE) {
                ViewGroup vg = getWindow().getDecorView().findViewById(android.R.id.content);
                if (overlayView == null) {
                    overlayView = new View(activity);
                    overlayView.setBackgroundColor(Color.BLACK);
                    overlayView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                // The setting is taken as a percentage of opacity: 25 gives alpha 0.25.
                overlayView.setAlpha((float) AppPrefs.getInstance2().getThemeImageOverlay() / 100);
                if (vg.indexOfChild(overlayView) == -1) {
                    // Index 0 keeps the black layer behind the activity's own views but in front
                    // of the window background. The check stops the view from being added a second
                    // time, which would throw because it already has a parent.
                    vg.addView(overlayView, 0);
                }
            }
        } catch (Exception e) {
        }
    }

    public void applyBackground() {
        if (AppPrefs.getInstance2().getThemeStyle() == AppPrefs.ThemeStyle.COLOR) {
            getWindow().setBackgroundDrawableResource(app.getThemeBackgroundRes());
            // The overlay only dims images, so switching to colour mode removes it.
            removeOverlay();
        } else {
            String path = AppPrefs.getInstance2().getCustomThemePath();
            // The default theme image is used when the custom path is empty or its file is gone.
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                path = AppPrefs.getInstance2().getNormalThemePath();
            }
            // When no image file exists the background is not changed, but updateOverlay still
            // runs below.
            if (new File(path).exists()) {
                // Blur 0 means no transformation; any other value is handed to BlurTransformation.
                if (AppPrefs.getInstance2().getThemeImageBlur() == 0) {
                    // The request follows this activity's lifecycle through Glide.with(activity),
                    // and the CustomTarget hands the drawable to the window.
                    Glide.with(activity).load(path).into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            try {
                                if (resource instanceof BitmapDrawable) {
                                    Bitmap b = ((BitmapDrawable) resource).getBitmap();
                                    // A null or recycled bitmap cannot be drawn, so the current
                                    // background is kept.
                                    if (b == null || b.isRecycled()) {
                                        return;
                                    }
                                }
                                getWindow().setBackgroundDrawable(resource);
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    });
                } else {
                    Glide.with(activity).load(path)
                            .apply(RequestOptions.bitmapTransform(new BlurTransformation(AppPrefs.getInstance2().getThemeImageBlur()))).into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            try {
                                if (resource instanceof BitmapDrawable) {
                                    Bitmap b = ((BitmapDrawable) resource).getBitmap();
                                    if (b == null || b.isRecycled()) {
                                        return;
                                    }
                                }
                                getWindow().setBackgroundDrawable(resource);
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    });
                }
            }
            updateOverlay();
        }
    }

    /**
     * Resetting the field makes updateOverlay create a new view next time.
     */
    public void removeOverlay() {
        if (overlayView != null) {
            ViewGroup vg = getWindow().getDecorView().findViewById(android.R.id.content);
            if (vg.indexOfChild(overlayView) != -1) {
                vg.removeView(overlayView);
            }
            overlayView = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        // The background is applied right after super.onCreate, before any of a subclass's own
        // onCreate code runs and before the EventBus registration below.
        applyBackground();
        // Registering the same subscriber twice makes EventBus throw, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Delivered on the main thread because the handlers change the window and its views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ArtworkInfo info) {
        try {
            // A null key makes the string switch throw, and the catch swallows it. Unlisted keys
            // do nothing.
            switch (info.getKey()) {
                case "action_change_theme":
                    applyBackground();
                    break;
                case "action_show_tutorial":
                    // only the activity the tutorial was requested for shows it
                    if (getTutorialView() != null && info.getContext().getClass().equals(getClass())) {
                        getTutorialView().showTutorial(info.getImageView(), info.getPath(), info.getTitle(), new Refreshable() {
                            @Override
                            public void refresh() {

                            }
                        });
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate has finished. A missing overlay is re-added to the
        // content view, and one that is already there only gets its alpha reset.
        updateOverlay();
    }

    /**
     * Returns null here, so tutorial events are skipped unless a subclass returns its own
     * TutorialView.
     */
    public TutorialView getTutorialView() {
        return null;
    }
}
