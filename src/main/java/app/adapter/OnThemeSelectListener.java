/*
 * Single callback reporting a selected theme as an integer index.
 */
package app.adapter;

public interface OnThemeSelectListener {
    void onThemeSelected(int theme);
}
