/*
 * Checks AlertActivity as the user meets it, opened from the full-screen intent of a notification
 * that NotifyService really posted. The tests cover the shown text, the defaults, Back being
 * ignored, and Dismiss and destruction both ending the vibration.
 */
package com.privatia.hsnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    /** Raises an alert through NotifyService and opens AlertActivity from its full-screen intent. */
    private ActivityController<AlertActivity> openRaisedAlert() {
        Intent start = new Intent(ctx, NotifyService.class).putExtra("title", "Flood").putExtra("body", "Go upstairs");
        Robolectric.buildService(NotifyService.class, start).create().startCommand(0, 1);
        // Takes the Intent stored inside the full-screen PendingIntent, so the activity gets
        // exactly the extras and notifyId that the service set.
        Intent open = shadowOf(nm.getActiveNotifications()[0].getNotification().fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(AlertActivity.class, open).setup();
    }

    private static String text(AlertActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean vibrating() {
        return shadowOf(ctx.getSystemService(Vibrator.class)).isVibrating();
    }

    @Test
    public void showsGivenTitleAndBodyOrDefaults() {
        AlertActivity given = openRaisedAlert().get();
        assertEquals("Flood", text(given, R.id.alert_title));
        assertEquals("Go upstairs", text(given, R.id.alert_body));

        AlertActivity bare = Robolectric.buildActivity(AlertActivity.class).setup().get();
        // Built with no extras at all: a fixed default title appears and the body is empty rather
        // than "null".
        assertEquals("📢 提醒", text(bare, R.id.alert_title));
        assertEquals("", text(bare, R.id.alert_body));
    }

    @Test
    public void backLeavesItOpen() {
        AlertActivity alert = openRaisedAlert().get();
        // Both halves of the key press are sent, since back handling may react to either the down
        // or the up event.
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(alert.isFinishing());
        // The long alert from the service must still be running after Back.
        assertTrue(vibrating());
    }

    @Test
    public void dismissStopsLongAlertCancelsNotificationAndFinishes() {
        AlertActivity alert = openRaisedAlert().get();
        alert.findViewById(R.id.btn_dismiss).performClick();
        assertFalse(vibrating());
        assertEquals(0, nm.getActiveNotifications().length);
        assertTrue(alert.isFinishing());
    }

    @Test
    public void destroyingUndismissedStopsLongAlert() {
        // No Dismiss here: tearing the activity down alone must stop the vibration.
        openRaisedAlert().destroy();
        assertFalse(vibrating());
    }
}
