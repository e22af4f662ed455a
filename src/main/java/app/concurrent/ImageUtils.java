/*
 * Helpers for artwork and the media session. They provide time-based throttles, lookup of bundled
 * background and thumbnail images under the app's files directory, a circular crop, playback-state
 * builders, and Glide loads that put rounded artwork into an ImageView. loadAlbumArt first tries
 * the track's own album-art path. On Android Q and later it then tries a thumbnail read from the
 * content resolver on a TaskRunner thread, and it finally falls back to the stored random
 * thumbnail through loadAudioArt. Every Glide load goes into a CustomTarget that posts the
 * drawable to the view, so Glide never binds or clears the view itself.
 */
package app.concurrent;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Size;
import android.widget.ImageView;

import app.dialog.AppPrefs;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.Transition;
import com.ixvodex.media.media.AudioData;
import com.redplayer.redmusicplayer.musicplayer.R;

import app.concurrent.TaskRunner;
import app.util.ScreenUtils;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class ImageUtils {
    /**
     * Wall-clock times of the last accepted call for each throttle; starting at zero lets the
     * first call of each one pass.
     */
    private static long lastRunSecond = 0;
    private static long lastRun1200 = 0;

    /**
     * Returns true at most once per 1000 ms and records the time of that call; after a call
     * accepted at time T, a call at T+400 ms returns false and one at T+1000 ms returns true.
     */
    public static boolean canRunEverySecond() {
        if (System.currentTimeMillis() - lastRunSecond >= 1000) {
            lastRunSecond = System.currentTimeMillis();
            return true;
        } else return false;
    }

    /**
     * Same throttle with a 1200 ms window and its own timestamp, so it does not interfere with the
     * one-second check.
     */
    public static boolean canRunEvery1200Millis() {
        if (System.currentTimeMillis() - lastRun1200 >= 1200) {
            lastRun1200 = System.currentTimeMillis();
            return true;
        } else return false;
    }

    /**
     * Checks bg_1.jpg to bg_23.jpg and returns only the files present, in number order; the list
     * is empty when none exist.
     */
    public static ArrayList<File> getBackgroundFiles() {
        ArrayList<File> backgroundFiles = new ArrayList<>();
        for (int i = 1; i < 24; i++) {
            File file = new File(ScreenUtils.getAppContext().getFilesDir().getPath() + "/source/bg" + "/bg_" + i + ".jpg");
            if (file.exists()) {
                backgroundFiles.add(file);
            }
        }
        return backgroundFiles;
    }

    public static Bitmap makeCircleBitmap(Bitmap bitmap) {
        // Drawing goes into a new ARGB_8888 bitmap, so the input is left unchanged.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        // Clearing to transparent keeps the pixels outside the circle see-through.
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
        paint.setColor(0xff424242);
        // The circle is centred and its radius is half the width, so for a 200x300 bitmap it spans
        // rows 50 to 250 and everything else is cut away.
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);

        // SRC_IN keeps source pixels only where the circle was drawn; the circle's grey serves
        // only as the mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Builds a state at position 0 with speed 1 and the fixed set of transport actions the session
     * advertises.
     */
    public static PlaybackStateCompat createPlaybackState(int state) {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setState(state, 0, 1);
        stateBuilder.setActions(
                PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SEEK_TO);

        return stateBuilder.build();
    }

    /**
     * Same action set as createPlaybackState, but with the given playback position in
     * milliseconds.
     */
    public static PlaybackStateCompat createPlaybackStateAt(int state, long pos) {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setState(state, pos, 1);
        stateBuilder.setActions(
                PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SEEK_TO);

        return stateBuilder.build();
    }

    /**
     * Corner radius passed to every RoundedCornersTransformation here, always with a margin of 0.
     */
    public static int getCornerRadius() {
        return 10;
    }

    public static String getRandomBackgroundPath() {
        ArrayList<File> backgroundFiles = getBackgroundFiles();
        // Picks uniformly among the existing backgrounds; Random.nextInt throws
        // IllegalArgumentException when the list is empty.
        File file = backgroundFiles.get(new Random().nextInt(backgroundFiles.size()));
        return file.getPath();
    }

    /**
     * The number in the file name comes from AppPrefs, which assigns a random existing thumbnail
     * the first time a key is asked for, so the same key keeps the same image afterwards.
     */
    public static File getAlbumThumbnailFile(String key) {
        File file = new File(ScreenUtils.getAppContext().getFilesDir().getPath() +
                "/source/thumbnail" + "/" + "album_thumbnail" + "_"
                + AppPrefs.getInstance2().getAlbumThumbnail(key) + ".jpg");
        return file;
    }

    /**
     * Audio ids map onto the same album_thumbnail_ image set, each through its own stored number.
     */
    public static File getAudioThumbnailFile(long id) {
        File file = new File(ScreenUtils.getAppContext().getFilesDir().getPath() +
                "/source/thumbnail" + "/" + "album_thumbnail" + "_"
                + AppPrefs.getInstance2().getAudioThumbnail(id) + ".jpg");
        return file;
    }

    public static void setPlayingState(MediaSessionCompat session) {
        session.setFlags(PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * Skips bitmaps that are null or recycled, because drawing a recycled bitmap throws, and
     * swallows any other exception raised while setting the drawable.
     */
    public static void setDrawableSafely(Drawable drawable, final ImageView imageView) {
        try {
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap == null || bitmap.isRecycled()) {
                    return;
                }
            }
            imageView.setImageDrawable(drawable);
        } catch (Exception ignored) {
        }
    }

    public static void loadAlbumArt(final Context context, final AudioData audioData, final ImageView imageView, int size) {
        // A non-empty album-art string is handed to Glide directly; the memory cache is skipped,
        // but the disk cache keeps both the source and the transformed result.
        if (!TextUtils.isEmpty(audioData.getAlbumArt())) {
            RequestBuilder<Drawable> drawableRequestBuilder = Glide.with(context)
                    .load(audioData.getAlbumArt())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true);
            RequestOptions.placeholderOf(R.drawable.ext_ic_song);
            drawableRequestBuilder
                    .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(getCornerRadius(), 0)))
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(final Drawable drawable, Transition<? super Drawable> transition) {
                            // The drawable is posted to the view instead of being set directly, so
                            // it is applied on the view's thread; the empty onLoadCleared leaves
                            // the last image in place.
                            if (imageView != null)
                                imageView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageView.setImageDrawable(drawable);
                                    }
                                });
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        } else {
            // ContentResolver.loadThumbnail exists only from API 29, so older versions go straight
            // to the stored thumbnail.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // loadThumbnail does I/O, so it runs on the TaskRunner instead of the caller's
                // thread.
                TaskRunner.INSTANCE.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ContentResolver res = context.getContentResolver();
                            // Requests a square size-by-size thumbnail for the track's content
                            // URI.
                            Bitmap bitmap = res.loadThumbnail(Uri.parse(audioData.getUri()), new Size(size, size), null);
                            if (bitmap == null || bitmap.isRecycled()) {
                                // A null or recycled result is turned into an exception, so the
                                // catch below applies the same fallback as any other load failure.
                                throw new RuntimeException("bitmap error");
                            }

                            Glide.with(context)
                                    .load(bitmap)
                                    .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(getCornerRadius(), 0)))
                                    .into(new CustomTarget<Drawable>() {
                                        @Override
                                        public void onResourceReady(final Drawable drawable, Transition<? super Drawable> transition) {
                                            if (imageView != null)
                                                imageView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        imageView.setImageDrawable(drawable);
                                                    }
                                                });
                                        }

                                        @Override
                                        public void onLoadCleared(Drawable placeholder) {
                                        }
                                    });
                        } catch (Exception ignored) {
                            // Falls back to the random thumbnail file kept for this audio id.
                            loadAudioArt(context, audioData.getId(), imageView);
                        }
                    }
                });
            } else
                loadAudioArt(context, audioData.getId(), imageView);
        }
    }

    /**
     * Loads the stored thumbnail with rounded corners.
     */
    public static void loadAudioArt(final Context context, long audioId, final ImageView imageView) {
        loadAudioArtInternal(context, audioId, imageView, true);
    }

    /**
     * With the flag true the thumbnail gets rounded corners; with false the request carries the
     * song placeholder option instead of the rounding.
     */
    public static void loadAudioArtInternal(final Context context, long audioId, final ImageView imageView, boolean animation) {
        if (animation) {
            RequestBuilder<Drawable> drawableRequestBuilder = Glide.with(context)
                    .load(getAudioThumbnailFile(audioId));
            RequestOptions.placeholderOf(R.drawable.ext_ic_song);
            drawableRequestBuilder
                    .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(getCornerRadius(), 0)))
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(final Drawable drawable, Transition<? super Drawable> transition) {
                            if (imageView != null)
                                imageView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageView.setImageDrawable(drawable);
                                    }
                                });
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        } else {
            Glide.with(context).load(getAudioThumbnailFile(audioId)).apply(RequestOptions.placeholderOf(R.drawable.ext_ic_song))
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(final Drawable drawable, Transition<? super Drawable> transition) {
                            if (imageView != null)
                                imageView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageView.setImageDrawable(drawable);
                                    }
                                });
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        }
    }
}
