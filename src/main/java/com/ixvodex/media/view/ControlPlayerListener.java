/*
 * Single-method callback, so a lambda can serve as the listener.
 */
package com.ixvodex.media.view;

/**
 * Told when the mini player bar (ControlPlayer) is tapped outside its buttons.
 */
public interface ControlPlayerListener {
    void onClick();
}
