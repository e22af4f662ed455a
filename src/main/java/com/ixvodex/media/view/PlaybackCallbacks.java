package com.ixvodex.media.view;

/**
 * Callbacks for player state changes: play, pause, stop, next.
 */
public interface PlaybackCallbacks {
    void onPlay();

    void onPause();

    void onStop();

    void onNext();
}
