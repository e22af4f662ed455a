/*
 * Holds a track's title, artist and file path; with getters only, the values set in the
 * constructor don't change afterwards.
 */
package app.playlist;

public class TrackInfo {
    private String title;
    private String artist;
    private String path;

    public TrackInfo(String title, String artist, String path) { this.title = title; this.artist = artist; this.path = path;}
    public String getPath() {return path;}

    public String getArtist() {return artist;}

    public String getTitle() {
        return title;
    }
}
