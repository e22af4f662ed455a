/*
 * Checks the daily notification: App.onSetup schedules a repeating RTC_WAKEUP alarm about a day
 * ahead. Firing the alarm's PendingIntent and idling the main looper must post notification 2314,
 * which carries non-empty text and opens MainActivityNew.
 */
package com.ixvodex.media.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BroadcastReceiverAlarmTest {

    @Test
    public void theDailyAlarmPostsAQuoteThatOpensTheLibrary() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // As the start does when the config asks for the local notification.
        app.onSetup();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The first trigger must lie more than a day minus one minute ahead of the current time.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + AlarmManager.INTERVAL_DAY - 60000);

        // Sending the operation delivers its broadcast; the idle lets the receiver run and post
        // the notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2314);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).length() > 0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivityNew.class.getName(), open.getComponent().getClassName());
    }
}
