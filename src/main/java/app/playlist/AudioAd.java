/*
 * Pairs an AudioData with a selection flag or, through the AdItem constructor, stands for an ad
 * entry.
 */
package app.playlist;

import com.alnolor.base.ads.AdItem;
import com.ixvodex.media.media.AudioData;

public class AudioAd extends AdItem {
    private AudioData audio;
    private boolean selected = false;

    public AudioAd(AudioData audio, boolean selected) {
        this.audio = audio;
        this.selected = selected;
    }

    /**
     * Copies only the native ad and id; audio stays null and selected false.
     */
    public AudioAd(AdItem adItem) {
        super(adItem.getNativeAd(), adItem.getIdAd());
    }

    public AudioData getAudio() {
        return audio;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
