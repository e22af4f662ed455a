/*
 * Receives the string of the artwork cell the user tapped.
 */
package app.adapter;

public interface ArtworkSelectListener {
    void onArtworkSelected(String url);
}
