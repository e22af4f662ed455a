/*
 * Callback from SongPickAdapter with the toggled AudioAd plus row and thumbnail coordinates.
 */
package app.adapter;

import app.playlist.AudioAd;

public interface SongPickListener {
    void onSongPicked(AudioAd item, float x, float y, float ix, float iy);
}
