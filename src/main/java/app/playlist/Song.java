/*
 * Holds the metadata of one audio file, or an ad entry through the AdItem constructor, and is
 * marked Serializable.
 */
package app.playlist;

import com.alnolor.base.ads.AdItem;

import java.io.Serializable;

public class Song extends AdItem implements Serializable {
    private long id = 0;
    private String data;
    private String album;
    private String artist;
    private String displayName;
    private long duration;
    private long size;

    public long getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getData() {
        return data;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getId() {
        return id;
    }

    /**
     * Ad entries keep id 0, null strings, and duration and size of 0.
     */
    public Song(AdItem adItem) {
        super(adItem.getNativeAd(), adItem.getIdAd());
    }

    /**
     * All seven values are stored as given, with no checks or unit conversion.
     */
    public Song(long id, String data, String album, String artist, String displayName, long duration, long size) {
        this.id = id;
        this.data = data;
        this.album = album;
        this.artist = artist;
        this.displayName = displayName;
        this.duration = duration;
        this.size = size;
    }
}
