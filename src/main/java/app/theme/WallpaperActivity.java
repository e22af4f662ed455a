/*
 * Base activity that paints the window background from the theme settings in AppPrefs. The
 * background is either a colour resource or an image file loaded with Glide, optionally blurred
 * and dimmed by a black overlay view. applyBackground picks the mode and then calls updateOverlay
 * or removeOverlay, which share the overlayView field. Between onCreate and onDestroy the activity
 * is subscribed to EventBus, so an "action_change_theme" event re-applies the background and an
 * "action_show_tutorial" event reaches the view returned by getTutorialView. The first application
 * happens in onPostCreate, once onCreate has completed.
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

public class WallpaperActivity extends BaseActivity {
    public App app;
    /**
     * updateOverlay creates this when it is first needed and reuses the same view on later calls;
     * removeOverlay sets it back to null.
     */
    private View overlayView = null;

    public void updateOverlay() {
        // Any exception, such as a null content view, is swallowed, so the overlay stays as it
        // was.
        try {
            if (AppPrefs.getInstance2().getThemeStyle() == AppPrefs.ThemeStyle.IMAGE) {
                ViewGroup vg = getWindow().getDecorView().findViewById(android.R.id.content);
                if (overlayView == null) {
                    overlayView = new View(activity);
                    overlayView.setBackgroundColor(Color.BLACK);
                    overlayView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                // The overlay setting is read as a percentage: 40 gives alpha 0.4, a 40% black
                // layer over the image.
                overlayView.setAlpha((float) AppPrefs.getInstance2().getThemeImageOverlay() / 100);
                if (vg.indexOfChild(overlayView) == -1) {
                    // Index 0 makes the overlay the first child of the content view, so it is
                    // drawn over the window background but under the activity's own views. The
                    // check stops repeat calls from adding the view again, which would throw
                    // because it already has a parent.
                    vg.addView(overlayView, 0);
                }
            }
        } catch (Exception e) {
        }
    }

    public void applyBackground() {
        if (AppPrefs.getInstance2().getThemeStyle() == AppPrefs.ThemeStyle.COLOR) {
            getWindow().setBackgroundDrawableResource(app.getThemeBackgroundRes());
            // Colour mode has no dimming, so any overlay left over from image mode is taken away.
            removeOverlay();
        } else {
            String path = AppPrefs.getInstance2().getCustomThemePath();
            // The custom image is used only if its path is non-empty and the file exists;
            // otherwise the default theme image path is used.
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                path = AppPrefs.getInstance2().getNormalThemePath();
            }
            // If that file does not exist either, the window background is left as it was, but the
            // overlay is still updated below.
            if (new File(path).exists()) {
                // A blur of 0 loads the image unchanged. Any other value is passed to
                // BlurTransformation.
                if (AppPrefs.getInstance2().getThemeImageBlur() == 0) {
                    // Glide.with(activity) ties the request to this activity's lifecycle. The
                    // CustomTarget receives the drawable so it can become the window background
                    // instead of filling an ImageView.
                    Glide.with(activity).load(path).into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            try {
                                if (resource instanceof BitmapDrawable) {
                                    Bitmap b = ((BitmapDrawable) resource).getBitmap();
                                    // A bitmap that is missing or already recycled cannot be
                                    // drawn, so the current background is kept.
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
     * The field is reset even after the view is removed, so the next updateOverlay builds a new
     * view.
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
        // EventBus throws if the same subscriber registers twice, so registration is checked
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
     * MAIN delivery runs the handler on the UI thread, which the window and view changes need.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ArtworkInfo info) {
        try {
            // A null key throws in the string switch and is swallowed like any other failure. Keys
            // other than these two are ignored.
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
        // Runs after the subclass's onCreate has finished. In image mode applyBackground has
        // already added the overlay, so the second updateOverlay call only resets its alpha.
        applyBackground();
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
