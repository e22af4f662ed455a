package com.ixvodex.media.view;

/**
 * Callback that delivers one song id.
 */
public interface  TrackIdListener {
	void onIdReceived(long songId);
}
