package com.ixvodex.media.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.Logger;

public class RemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only logs that a broadcast arrived. The intent is never read.
        Logger.debug("onReceive RemoteControlReceiver");
    }
}
