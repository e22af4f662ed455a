/*
 * Receives the page-relative swatch position, 0 to 11, tapped in SelectThemeView.
 */
package com.ixvodex.media.view;

public interface SelectThemeListener {

    void onThemeSelected(int pos);
}
