package com.privatia.hsnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDebugTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    /** The server stands behind the same proxy setting that points the app at the stand-in. */
    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return new MockResponse(); }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /** The next post whose event is the given one; posts go out in parallel. */
    private JSONObject post(String event) throws Exception {
        while (true) {
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("POST http://notify-host.example/api/app/debug-log HTTP/1.1", request.getRequestLine());
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            if (body.getString("event").equals(event)) return body;
        }
    }

    @Test
    public void logWritesMaskedLineLocallyAndPostsIt() throws Exception {
        AppDebug.log(ctx, "login", "Cookie: connect.sid=s%3Aabc.def; Path=/\nok");
        String masked = "Cookie: connect.sid=***; Path=/ ok";
        assertTrue(AppDebug.getLogs(ctx).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\| login \\| "
                + masked.replace("*", "\\*") + "\n"));
        JSONObject sent = post("login");
        assertEquals(masked, sent.getString("detail"));
        assertFalse(sent.getBoolean("full"));
        assertEquals("1.0", sent.getString("version"));
    }

    @Test
    public void localLogKeepsOnlyItsLast24000Characters() {
        for (int i = 0; i < 30; i++) AppDebug.log(ctx, "tick", i + "x".repeat(1000));
        String logs = AppDebug.getLogs(ctx);
        assertEquals(24000, logs.length());
        assertTrue(logs.endsWith(" | tick | 29" + "x".repeat(1000) + "\n"));
    }

    @Test
    public void clearLeavesOnlyItsLineAndFlushPostsTheWholeLog() throws Exception {
        AppDebug.log(ctx, "old", "gone");
        AppDebug.clear(ctx);
        String logs = AppDebug.getLogs(ctx);
        assertTrue(logs.matches("[^\n]* \\| debug_clear \\| local logs cleared\n"));
        AppDebug.flush(ctx);
        JSONObject flushed = post("debug_flush");
        assertEquals(logs.replace('\n', ' '), flushed.getString("detail"));
        assertTrue(flushed.getBoolean("full"));
    }
}
