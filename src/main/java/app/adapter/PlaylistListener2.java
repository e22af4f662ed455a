/*
 * Callback through which PlaylistAdapter2 reports a tapped playlist, and for the more button also
 * the button that was pressed.
 */
package app.adapter;

import android.view.View;

import com.ixvodex.media.setting.model.Playlist;

/**
 * Taps on a PlaylistAdapter2 row: the row itself, and its more button (passed as view).
 */
public interface PlaylistListener2 {
    void onPlaylistClick(Playlist playlist);

    void onPlaylistMore(View view, Playlist playlist);
}
