/*
 * Three callbacks, each passing the AudioData of the tapped row.
 */
package app.adapter;

import com.ixvodex.media.media.AudioData;

public interface OnAudioItemListener {
    void onItemClick(AudioData audioData);
    void onMoreClick(AudioData audioData);
    void onArtistClick(AudioData audioData);
}
