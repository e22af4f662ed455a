/*
 * A named list of AudioData that can also stand for an ad through its AdItem constructor. The
 * display name is the raw name passed through StringUtils.normalize. setName and the name
 * constructor compute it eagerly, while getDisplayName computes it on demand if it is still empty.
 * limit is a stored number, 4 by default, that nothing here applies to songs.
 */
package app.playlist;

import android.text.TextUtils;

import com.alnolor.base.ads.AdItem;
import com.ixvodex.media.media.AudioData;

import app.text.StringUtils;

import java.util.ArrayList;

public class Playlist extends AdItem {
    private String name = "";
    private String displayName = "";
    private boolean favorite = false;

    public ArrayList<AudioData> getSongs() {
        return songs;
    }
    public String getName() {
        return name;
    }
    public String getDisplayName() {
        // For an ad-built playlist the name is "", and if normalizing leaves the result empty,
        // this check repeats on every call.
        if (TextUtils.isEmpty(displayName)) {
            displayName = StringUtils.normalize(name, true, true);
        }
        return displayName;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Stores the caller's list itself, so changes made through either reference are shared.
     */
    public void setSongs(ArrayList<AudioData> songs) {
        this.songs = songs;
    }

    public void setName(String name) {
        this.name = name;
        this.displayName = StringUtils.normalize(name, true, true);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    private ArrayList<AudioData> songs = new ArrayList<>();
    private int limit = 4;

    public Playlist() {

    }
    public Playlist(AdItem adItem) {
        super(adItem.getNativeAd(), adItem.getIdAd());
    }

    public Playlist(String name, ArrayList<AudioData> songs) {
        this.name = name;
        this.displayName = StringUtils.normalize(name, true, true);
        this.songs = songs;
    }
}
