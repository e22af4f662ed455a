package com.ixvodex.media.view;

/**
 * Callback that delivers one playlist id.
 */
public interface  TrackIdListener {
	void onPlaylistSelected(long playlistId);
}
