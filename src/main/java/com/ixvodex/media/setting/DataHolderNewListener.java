/*
 * Single-method callback, so a lambda or method reference can serve as the listener.
 */
package com.ixvodex.media.setting;

/**
 * Told by DataHolderNew.load once the media library has been read. onLoaded runs on the main
 * thread, after the maps have been filled.
 */
public interface DataHolderNewListener {
    void onLoaded();
}
