/*
 * Shows a full-screen alert, even over the lock screen, with a title and body taken from the
 * launching intent, and stops the long alert in NotifyService when the user taps the dismiss
 * button. The dismissed flag makes that stop run once: dismiss sets it before finishing, so the
 * later onDestroy skips a second call.
 */
package com.privatia.hsnotify;

import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AlertActivity extends AppCompatActivity {

    private boolean dismissed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setShowWhenLocked and setTurnScreenOn exist only from API 27, so older releases rely on
        // the window flags added next.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        setContentView(R.layout.activity_alert);

        String title = getIntent().getStringExtra("title");
        String body = getIntent().getStringExtra("body");
        // -1 marks a missing id, which later makes dismiss skip cancelling a notification.
        int notifyId = getIntent().getIntExtra("notifyId", -1);

        TextView tvTitle = findViewById(R.id.alert_title);
        TextView tvBody = findViewById(R.id.alert_body);
        Button btnDismiss = findViewById(R.id.btn_dismiss);

        tvTitle.setText(title != null ? title : "📢 提醒");
        tvBody.setText(body != null ? body : "");

        btnDismiss.setOnClickListener(v -> dismiss(notifyId));
    }

    private void dismiss(int notifyId) {
        // Repeated taps return here, so stopLongAlert and cancel run only once.
        if (dismissed) return;
        dismissed = true;
        NotifyService.stopLongAlert();
        if (notifyId >= 0) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.cancel(notifyId);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // disable back button dismiss, must tap Dismiss button
    }

    @Override
    protected void onDestroy() {
        // Covers the activity closing without the button being tapped, so the alert is still
        // stopped.
        if (!dismissed) {
            NotifyService.stopLongAlert();
        }
        super.onDestroy();
    }
}
