/*
 * Callback through which FolderAdapter hands the Playlist of a tapped folder row to its owner.
 */
package app.adapter;

import app.playlist.Playlist;

/**
 * Taps on a FolderAdapter row: the row itself, and its more button.
 */
public interface FolderActionListener {
    void onItemClicked(Playlist folder);

    void onMoreClicked(Playlist folder);
}
