/*
 * Declares two callbacks, onItemAdded and onItemRemoved, each taking a Playlist.
 */
package app.adapter;

import app.playlist.Playlist;

public interface PlaylistActionListener {
    void onItemAdded(Playlist item);

    void onItemRemoved(Playlist item);
}
