/*
 * Callbacks through which PlaylistAdapter reports taps on a MusicFolder row.
 */
package app.adapter;

import app.playlist.MusicFolder;

public interface PlaylistListener {
    void onPlaylistMore(MusicFolder item);
    void onPlaylistClick(MusicFolder item);
}
