/*
 * Callback from PlaylistPickAdapter with the toggled Playlist plus row and thumbnail coordinates.
 */
package app.adapter;

import app.playlist.Playlist;

public interface PlaylistPickListener {
    void onItemSelected(Playlist item, float x, float y, float ix, float iy);
}
