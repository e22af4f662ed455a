/*
 * Callbacks from AudioListAdapter for row, more-button and artist-label taps.
 */
package app.adapter;

import com.ixvodex.media.media.AudioData;

public interface AudioListListener {
    void onAudioClicked(AudioData item);

    void onMoreClicked(AudioData item);

    void onArtistClicked();
}
