package com.ixvodex.media.view;

/**
 * Events of a video view: onPlay when its surface is ready, onPause for the full-screen button,
 * onStop for collapse and onNext for close.
 */
public interface PlaybackCallbacks {
    void onPlay();

    void onPause();

    void onStop();

    void onNext();
}
