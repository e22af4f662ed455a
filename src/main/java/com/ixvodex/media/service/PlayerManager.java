/*
 * Keeps one shared MediaPlaybackService reference, filled by an application-context binding and
 * read through instance.getService() or ServiceHolder.getService(). bind must have run and the
 * connection must have arrived before either returns a service; until then, and after a
 * disconnect, both return null.
 */
package com.ixvodex.media.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds to MediaPlaybackService and keeps the bound service, the handle every caller plays
 * through. It is null until the first connection.
 */
public class PlayerManager {

    /**
     * The single shared manager; ServiceHolder reads through it as well.
     */
    public static final PlayerManager instance = new PlayerManager();

    private MediaPlaybackService service;

    public MediaPlaybackService getService() {
        return service;
    }

    /**
     * Binds the application to the service, creating it when needed. Once connected the service
     * is kept here before callback.onServiceConnected runs, and dropped before
     * callback.onServiceDisconnected runs.
     */
    public void bind(Context context, final ServiceConnection callback) {
        // Binding on the application context ties the connection to the application's lifetime,
        // not to the caller's.
        Context appContext = context.getApplicationContext();
        appContext.bindService(new Intent(appContext, MediaPlaybackService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast to the local binder type requires the service to run in this process.
                service = ((MediaPlaybackService.LocalBinder) binder).getService();
                callback.onServiceConnected(name, binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                callback.onServiceDisconnected(name);
            }
        }, Context.BIND_AUTO_CREATE);
    }

    public static class ServiceHolder {
        public static MediaPlaybackService getService() {
            return instance.getService();
        }
    }
}
