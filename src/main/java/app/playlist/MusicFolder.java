/*
 * Describes the folder that holds a given file, with a list for its songs.
 */
package app.playlist;

import java.io.File;
import java.util.ArrayList;

public class MusicFolder {
    private ArrayList<Song> songs = new ArrayList<>();
    private String path;
    private String name;

    public ArrayList<Song> getSongs() {
        return songs;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /**
     * Takes a file path, not a folder: "/music/rock/a.mp3" gives path "/music/rock" and name
     * "rock". A path with no parent leaves null here, and new File(null) throws
     * NullPointerException.
     */
    public MusicFolder(String path) {
        this.path = new File(path).getParent();
        this.name = new File(this.path).getName();
    }
}
