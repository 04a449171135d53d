/*
 * Turns each start command into a high-importance alarm notification, logs the alert's title and
 * body through AppDebug, then starts a looping alarm ringtone and a repeating vibration. The
 * notification's tap intent and full-screen intent both open AlertActivity with the title, the
 * body and the notification id. The ringtone and vibrator live in static fields, so the public
 * static stopLongAlert can end them without a service instance. That is also why each new alert
 * first stops the previous one.
 */
package com.privatia.hsnotify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class NotifyService extends Service {
    private static final String CHANNEL_ID = "hs_notify_alert";
    /**
     * Waveform timings in milliseconds: start at once, vibrate for 1000, pause for 1000. With
     * repeat index 0 at the vibrate call, the whole pattern loops until cancel.
     */
    private static final long[] VIBRATION = {0, 1000, 1000};

    /**
     * Static, so ids keep rising across service instances in one process. The first alert gets 1
     * and the next gets 2, because of the post-increment below.
     */
    private static int nextNotifyId = 1;
    private static Ringtone ringtone;
    private static Vibrator vibrator;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        int notifyId = nextNotifyId++;
        AppDebug.log(this, "alert", title + " | " + body);

        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Alerts", NotificationManager.IMPORTANCE_HIGH));
        Intent open = new Intent(this, AlertActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("title", title)
                .putExtra("body", body)
                .putExtra("notifyId", notifyId);
        // The notification id doubles as the request code. Two alerts therefore get distinct
        // PendingIntents, and FLAG_UPDATE_CURRENT cannot overwrite an earlier alert's extras with
        // a later one's.
        PendingIntent pi = PendingIntent.getActivity(this, notifyId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(body)
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
                .build();
        nm.notify(notifyId, n);

        startLongAlert();
        // The system won't recreate the service after killing it, so onStartCommand never sees a
        // redelivered or null intent.
        return START_NOT_STICKY;
    }

    private void startLongAlert() {
        // A second alert would otherwise replace the static references and leave the first
        // ringtone and vibration running with no way to stop them.
        stopLongAlert();
        ringtone = RingtoneManager.getRingtone(getApplicationContext(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        if (ringtone != null) {
            // setLooping exists only from API 28. Below that, the ringtone plays once while the
            // vibration still repeats.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
            ringtone.play();
        }
        vibrator = getSystemService(Vibrator.class);
        vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION, 0));
    }

    public static void stopLongAlert() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
