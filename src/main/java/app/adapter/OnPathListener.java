/*
 * Single callback that reports a chosen path as a string.
 */
package app.adapter;

public interface OnPathListener {
    void onPathSelected(String path);
}
