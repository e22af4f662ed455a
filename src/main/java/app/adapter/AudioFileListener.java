/*
 * Callback that AudioFileAdapter invokes with the AudioData of a tapped row.
 */
package app.adapter;

import com.ixvodex.media.media.AudioData;

public interface AudioFileListener {
    void onAudioFileClicked(AudioData item);
}
