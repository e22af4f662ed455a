/*
 * Value holder that pairs a lookup key with an artwork path, title, context and target ImageView;
 * the constructor sets only the key, so the other getters return null until those fields are
 * assigned.
 */
package app.concurrent;

import android.content.Context;
import android.widget.ImageView;

public class ArtworkInfo {
    private String key = "";
    private String path;
    private String title;
    private Context context;
    private ImageView imageView;

    public String getKey() {
        return key;
    }

    public Context getContext() {
        return context;
    }

    public String getTitle() {
        return title;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public String getPath() {
        return path;
    }

    public ArtworkInfo(String key) {
        this.key = key;
    }
}
