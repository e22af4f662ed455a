package com.ixvodex.media.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import app.util.Logger;

public class RemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("onReceive RemoteControlReceiver");
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        // A media button goes to the running service's session callback. With no service running,
        // only play or play/pause starts it, which then plays the saved queue.
        if (MediaPlaybackService.instance != null) {
            MediaPlaybackService.instance.mediaCallback.onMediaButtonEvent(intent);
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                && (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
            MediaPlaybackService.play(context);
        }
    }
}
