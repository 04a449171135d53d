/*
 * Keeps a rolling debug log in app-private SharedPreferences and mirrors each entry to a remote
 * endpoint. log sanitizes a message, appends a timestamped line to the stored text, keeps only the
 * newest MAX_CHARS characters, then posts the event. flush posts the whole stored text in one
 * request, and clear wipes it and records that as the first new entry. Every send goes through
 * post on the shared client, runs asynchronously and swallows all failures.
 */
package com.privatia.hsnotify;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class AppDebug {
    private static final String PREF = "hs_notify_debug";
    private static final String KEY_LOGS = "logs";
    private static final String BASE_URL = "https://notify-host.example";
    private static final int MAX_CHARS = 24000;
    /**
     * One client shared by every post call, so requests reuse its connection pool and dispatcher.
     */
    static final OkHttpClient client = new OkHttpClient();

    public static void log(Context ctx, String tag, String message) {
        if (ctx == null) return;
        String line = now() + " | " + tag + " | " + sanitize(message);
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String logs = sp.getString(KEY_LOGS, "") + line + "\n";
        // Keeps the tail so the newest lines survive; e.g. 24,050 chars drop the first 50, which
        // can cut the oldest line mid-way.
        if (logs.length() > MAX_CHARS) logs = logs.substring(logs.length() - MAX_CHARS);
        sp.edit().putString(KEY_LOGS, logs).apply();
        // The raw message is passed because post sanitizes it itself when full is false.
        post(ctx, tag, message, false);
    }

    public static String getLogs(Context ctx) {
        if (ctx == null) return "";
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_LOGS, "");
    }

    public static void clear(Context ctx) {
        if (ctx == null) return;
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY_LOGS).apply();
        // Runs after the removal, so the emptied store begins with this entry, which is also
        // posted.
        log(ctx, "debug_clear", "local logs cleared");
    }

    public static void flush(Context ctx) {
        String logs = getLogs(ctx);
        // full=true skips sanitize, so newlines and length stay; each stored line was already
        // sanitized when written.
        post(ctx, "debug_flush", logs, true);
    }

    private static void post(Context ctx, String tag, String message, boolean full) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("event", tag);
            payload.put("detail", full ? message : sanitize(message));
            payload.put("full", full);
            payload.put("ts", System.currentTimeMillis());
            payload.put("brand", Build.MANUFACTURER + " " + Build.MODEL);
            payload.put("sdk", Build.VERSION.SDK_INT);
            // This inner catch means a failed version lookup only drops these two fields, not the
            // request.
            try {
                payload.put("version", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
                payload.put("versionCode", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode);
            } catch (Exception ignored) {}
            Request req = new Request.Builder()
                    .url(BASE_URL + "/api/app/debug-log")
                    .post(RequestBody.create(payload.toString(), MediaType.parse("application/json")))
                    .build();
            // enqueue returns at once; the response is closed to free its connection.
            client.newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {}
                @Override public void onResponse(Call call, Response response) { response.close(); }
            });
        } catch (Exception ignored) {}
    }

    private static String now() {
        // The stamp has no year, and a new formatter is built on each call.
        return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
    }

    // Flattens to one line, masks the session cookie and caps the length.
    private static String sanitize(String s) {
        if (s == null) return "";
        s = s.replace('\n', ' ').replace('\r', ' ');
        // Masks up to the next semicolon or whitespace, e.g. "connect.sid=abc; x=1" becomes
        // "connect.sid=***; x=1".
        s = s.replaceAll("connect\\.sid=[^;\\s]+", "connect.sid=***");
        // The result can reach 4003 chars with the ellipsis.
        if (s.length() > 4000) s = s.substring(0, 4000) + "...";
        return s;
    }
}
