/*
 * Takes one alert through every stage inside a single Robolectric JVM and prints what each stage
 * leaves behind. The stages are the posted notification, the vibration, the text AlertActivity
 * shows and the state after Dismiss. The steps must run in this order: the activity can only be
 * opened from the intent of a notification that the service has already posted.
 */
package com.privatia.hsnotify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric is the app's host here, and this does the host's part. It starts NotifyService
 * with -Dtitle and -Dbody, opens AlertActivity from the notification's full-screen intent and taps Dismiss.
 * Run as mvn -q test -Dtest=RunApp -Dtitle=… -Dbody=… (the normal test run skips it).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // An unset -Dtitle or -Dbody puts a null extra, which getStringExtra reads back as null,
        // just as if the extra were absent.
        Intent start = new Intent(app, NotifyService.class)
                .putExtra("title", System.getProperty("title"))
                .putExtra("body", System.getProperty("body"));
        Robolectric.buildService(NotifyService.class, start).create().startCommand(0, 1);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // Index 0 is taken because this fresh app has posted only this one notification.
        StatusBarNotification posted = nm.getActiveNotifications()[0];
        Notification n = posted.getNotification();
        // Notification.Builder stores the content title and text in the notification's extras,
        // under EXTRA_TITLE and EXTRA_TEXT.
        System.out.println("Notification " + posted.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("Vibrating: " + shadowOf(vibrator).isVibrating());

        // Opened from the saved intent, the activity receives the same extras a device would
        // deliver through the full-screen intent.
        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class,
                shadowOf(n.fullScreenIntent).getSavedIntent()).setup().get();
        System.out.println("AlertActivity: " + ((TextView) alert.findViewById(R.id.alert_title)).getText()
                + " / " + ((TextView) alert.findViewById(R.id.alert_body)).getText());

        // The print after the tap shows whether Dismiss removed the notification and stopped the
        // vibration.
        alert.findViewById(R.id.btn_dismiss).performClick();
        System.out.println("Dismissed. Notifications left: " + nm.getActiveNotifications().length
                + "; vibrating: " + shadowOf(vibrator).isVibrating());

        // the debug-log post of the alert goes out on OkHttp's threads: wait for it
        while (AppDebug.client.dispatcher().runningCallsCount() > 0) Thread.sleep(10);
    }
}
