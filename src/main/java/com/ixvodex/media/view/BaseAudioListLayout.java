/*
 * Abstract LinearLayout base for audio list views. It holds the registered OnAudioSelectedListener
 * callbacks, a current index that starts at 0 and a content view for subclasses to use.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.media.AudioData;

import java.util.ArrayList;

public abstract class BaseAudioListLayout extends LinearLayout{
    public ArrayList<OnAudioSelectedListener> listeners = new ArrayList<>();
    public int currentIndex = 0;
    public View contentView;
    public BaseAudioListLayout(Context context) {
        super(context);
    }

    public void addAudioListener(OnAudioSelectedListener l){
        listeners.add(l);
    }

    /**
     * Returns the hosting context cast to MainActivityNew, or null when the view was built with
     * any other context, so callers must check the result.
     */
    public MainActivityNew getMyActivity(){
        if(getContext() instanceof  MainActivityNew){
            return (MainActivityNew)getContext();
        }
        return null;
    }

    public interface OnAudioSelectedListener{
        void onAudioSelected(AudioData audio, int index, String whoClicked);
    }

}
