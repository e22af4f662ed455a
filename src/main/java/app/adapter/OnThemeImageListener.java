/*
 * Callbacks for a chosen image file and for the add tile.
 */
package app.adapter;

import java.io.File;

public interface OnThemeImageListener {
    void onFileSelected(File file);
    void onAddClick();
}
