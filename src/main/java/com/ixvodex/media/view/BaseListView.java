/*
 * Passes the context straight to its parent and adds nothing, so every tab gets all
 * BaseAudioListLayout behaviour unchanged.
 */
package com.ixvodex.media.view;

import android.content.Context;

/**
 * Base of the home tabs: BaseAudioListLayout's song listeners, tab index, content view and host
 * activity.
 */
public abstract class BaseListView extends BaseAudioListLayout {
    public BaseListView(Context context) {
        super(context);
    }
}
