/*
 * Drives one push delivery end to end under Robolectric: deliver hands a receive intent to
 * FcmBroadcastProcessor, waits for the start request it issues, checks that the request targets
 * MyFirebaseMessagingService, and then creates and starts that service from the same intent. The
 * test sends a data-only message first and expects no notification. It then sends a message with
 * title and body extras and expects exactly one notification, whose channel exists and whose tap
 * intent opens MainActivityNew. Network is switched off once for the class, Host is shut down
 * after each test, and an exception thrown on any thread in between fails the test.
 */
package com.ixvodex.media.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.ixvodex.media.Host;
import com.ixvodex.media.activity.MainActivityNew;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A push message, delivered as Google Play services hands it to the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @BeforeClass
    public static void offline() throws Exception {
        Host.noNetwork();
    }

    @After
    public void tearDown() throws Exception {
        Host.shutDown();
    }

    /** Hands message to the app's messaging service the way firebase-messaging does. */
    private static void deliver(Intent message) {
        new FcmBroadcastProcessor(Host.app()).process(message.addFlags(Intent.FLAG_RECEIVER_FOREGROUND));
        // A one-element array lets the lambda below store the intent it polls for, since a lambda
        // can only capture effectively final locals.
        Intent[] started = new Intent[1];
        assertTrue("service started", Host.until(() -> (started[0] = shadowOf(Host.app()).getNextStartedService()) != null, 5000));
        assertEquals(MyFirebaseMessagingService.class.getName(), started[0].getComponent().getClassName());
        // The processor only asks for the service to start; building it from the captured intent
        // and calling startCommand(0, 1) runs onCreate and onStartCommand, so the message is
        // actually handled.
        Robolectric.buildService(MyFirebaseMessagingService.class, started[0]).create().startCommand(0, 1);
    }

    @Test
    public void aPushMessagePostsANotificationThatOpensTheHomeScreen() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Collects errors from any thread, so the last assertion fails on a crash that would
        // otherwise only reach the default handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);

        // A data message has nothing to show.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "gcm")
                .putExtra("google.message_id", "0:1").putExtra("playlist", "new"));
        // Gives 500 ms to any work still running before the count, so a notification posted late
        // for the data message would still be caught.
        Host.pass(500);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "gcm")
                .putExtra("google.message_id", "0:2").putExtra("gcm.n.e", "1")
                .putExtra("gcm.notification.title", "New songs").putExtra("gcm.notification.body", "Hear what came out today"));
        assertTrue("notification posted", Host.until(() -> shadowOf(manager).getAllNotifications().size() == 1, 5000));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New songs", shadowOf(notification).getContentTitle().toString());
        assertEquals("Hear what came out today", shadowOf(notification).getContentText().toString());
        assertNotNull("its channel exists", manager.getNotificationChannel(notification.getChannelId()));
        assertTrue("immutable, as Android 12 requires", shadowOf(notification.contentIntent).isImmutable());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivityNew.class.getName(), opens.getComponent().getClassName());
        assertEquals(Collections.emptyList(), crashes);
    }
}
