/*
 * Shows each incoming Firebase Cloud Messaging message that has a notification payload as a local
 * system notification. The handler logs the payload and builds an intent that opens
 * MainActivityNew in a fresh task. It wraps that intent in a one-shot immutable PendingIntent and
 * fills a NotificationCompat builder with the payload's title and body. On Android 8.0 and later
 * it registers the "channelID" channel before posting, because the builder targets that channel.
 */
package com.ixvodex.media.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.util.Logger;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixvodex.media.activity.MainActivityNew;
import com.redplayer.redmusicplayer.musicplayer.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        if (message.getNotification() == null) return; // a data message: nothing to show
        Logger.debug(
                "onMessageReceived "
                        + message.getNotification().getTitle()
                        + " "
                        + message.getNotification().getBody()
                        + "   "
                        + message.getNotification().getClickAction());
        Intent intent = new Intent(this, MainActivityNew.class);
        // CLEAR_TASK together with NEW_TASK discards the app's existing task, so tapping the
        // notification starts MainActivityNew on its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once; Android 12 and later require a
        // mutability flag, here FLAG_IMMUTABLE.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "channelID")
                        .setSmallIcon(
                                R.drawable
                                        .ic_app) // required => will not show the notification in the
                        // notification drawer and the heads up
                        // otherwise
                        .setContentTitle(message.getNotification().getTitle())
                        .setContentText(message.getNotification().getBody())
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The ID must match the builder's channel ID; re-creating an existing channel keeps
            // its importance, so repeating this per message changes nothing.
            NotificationChannel mChannel = new NotificationChannel("channelID", name, importance);
            mChannel.setDescription(description);
            getSystemService(NotificationManager.class).createNotificationChannel(mChannel);
        }

        // The fixed ID 0 makes each new notification replace the previous one rather than stack.
        NotificationManagerCompat.from(this).notify(0, builder.build());
    }
}
