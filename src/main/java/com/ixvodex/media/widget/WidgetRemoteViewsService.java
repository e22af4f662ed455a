/*
 * Gives the widget list a new WidgetRemoteViewsFactory on the application context; the intent is
 * ignored.
 */
package com.ixvodex.media.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetRemoteViewsFactory(this.getApplicationContext());
    }
}
