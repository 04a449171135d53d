/*
 * Starts NotifyService once and checks everything that a single start command produces.
 */
package com.privatia.hsnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {

    @Test
    public void startPostsFullScreenAlertAndVibrates() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent start = new Intent(ctx, NotifyService.class).putExtra("title", "Fire").putExtra("body", "Leave now");
        // create builds the service; startCommand with flags 0 and startId 1 runs onStartCommand
        // with the intent above.
        Robolectric.buildService(NotifyService.class, start).create().startCommand(0, 1);

        // Fresh app state per test means this alert is the only active notification.
        StatusBarNotification[] posted = ctx.getSystemService(NotificationManager.class).getActiveNotifications();
        assertEquals(1, posted.length);
        Notification n = posted[0].getNotification();
        // Importance belongs to the channel rather than the notification, so it is read through
        // the notification's channel id.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                ctx.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getImportance());
        // The full-screen intent has to open AlertActivity with the same title and body.
        Intent open = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(AlertActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Fire", open.getStringExtra("title"));
        assertEquals("Leave now", open.getStringExtra("body"));
        // The notifyId extra must equal the posted notification's id, which ties the activity to
        // the notification it came from. The default of -1 would fail the check if the extra were
        // absent.
        assertEquals(posted[0].getId(), open.getIntExtra("notifyId", -1));
        assertTrue(shadowOf(ctx.getSystemService(Vibrator.class)).isVibrating());
        // The alert is logged as "title | body" under the event "alert".
        assertTrue(AppDebug.getLogs(ctx).contains(" | alert | Fire | Leave now"));
    }
}
