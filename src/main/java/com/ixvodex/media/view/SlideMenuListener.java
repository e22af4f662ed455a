/*
 * None of the methods has a default body, so a host must implement all eight. A row it does not
 * need can get an empty body.
 */
package com.ixvodex.media.view;

/**
 * Rows of the drawer (SlideMenu) that its host handles: each method is one tapped row.
 */
public interface SlideMenuListener {
    void onVideoClicked();

    void onVideoConverterClicked();

    void onAudioConvertedClicked();

    void onArtistClicked();

    void onFolderClicked();

    void onThemeClicked();

    void onDriveModeClicked();

    void onUpgradeClicked();
}
