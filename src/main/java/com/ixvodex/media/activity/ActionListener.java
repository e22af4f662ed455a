/*
 * Single-method callback interface for an action that takes no arguments and returns nothing.
 */
package com.ixvodex.media.activity;

public interface ActionListener {
    void onAction();
}
