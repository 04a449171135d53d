/*
 * Checks AppDebug's local log and its HTTPS posts against a MockWebServer that plays the proxy.
 * The local checks cover masking, the line format, the 24000-character cap, clear, and flush
 * sending the whole log. Each test captures requests through the JVM's proxy properties, sets them
 * in startServer and clears them in stopServer, and reads the posts from the tunnels with post.
 */
package com.privatia.hsnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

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

    /**
     * The server stands behind the same proxy setting that points the app at the stand-in, and answers
     * the tunnelled TLS with the stand-in's certificate, which the build has the app trust.
     */
    @Before
    public void startServer() throws Exception {
        // The trust store named by the JVM properties is loaded as a key store. The mock server
        // then presents the very certificate the client already trusts.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // The second argument makes the server act as a tunnel proxy: it first expects CONNECT,
        // then TLS on the same socket.
        server.useHttps(tls.getSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return peek(); }
            @Override public MockResponse peek() {
                // Every request, including CONNECT, gets this response. It answers and then
                // switches the connection to TLS.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        server.start();
        // HTTPS from this JVM now goes through the mock server's port instead of out to the real
        // host.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() throws Exception {
        // Cleared so later tests don't route through a port that is about to close.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.shutdown();
    }

    /** The next post whose event is the given one; posts go out in parallel, each through its tunnel. */
    private JSONObject post(String event) throws Exception {
        while (true) {
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            // Tunnel setups are checked for the target host and port and then skipped, because
            // only the requests inside them carry bodies.
            if (request.getMethod().equals("CONNECT")) {
                assertEquals("CONNECT notify-host.example:443 HTTP/1.1", request.getRequestLine());
                continue;
            }
            // A recorded handshake proves the POST arrived over TLS inside the tunnel.
            assertNotNull(request.getHandshake());
            assertEquals("POST /api/app/debug-log HTTP/1.1", request.getRequestLine());
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            // Posts from earlier log calls can arrive first or interleaved, so non-matching events
            // are skipped.
            if (body.getString("event").equals(event)) return body;
        }
    }

    @Test
    public void logWritesMaskedLineLocallyAndPostsIt() throws Exception {
        AppDebug.log(ctx, "login", "Cookie: connect.sid=s%3Aabc.def; Path=/\nok");
        // The cookie value "s%3Aabc.def" becomes "***", and the newline before "ok" becomes a
        // space, so the detail stays one line.
        String masked = "Cookie: connect.sid=***; Path=/ ok";
        // Expected line: an "MM-dd HH:mm:ss.SSS" timestamp, then " | event | detail", then one
        // newline. The asterisks are escaped for the regex.
        assertTrue(AppDebug.getLogs(ctx).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\| login \\| "
                + masked.replace("*", "\\*") + "\n"));
        JSONObject sent = post("login");
        assertEquals(masked, sent.getString("detail"));
        assertFalse(sent.getBoolean("full"));
        assertEquals("1.0", sent.getString("version"));
    }

    @Test
    public void localLogKeepsOnlyItsLast24000Characters() {
        // Each line is about 1030 characters: an 18-character timestamp, " | tick | ", the index,
        // 1000 x's and a newline. Thirty lines make about 30,920, so the front is cut away until
        // exactly 24000 remain and the last line is whole.
        for (int i = 0; i < 30; i++) AppDebug.log(ctx, "tick", i + "x".repeat(1000));
        String logs = AppDebug.getLogs(ctx);
        assertEquals(24000, logs.length());
        assertTrue(logs.endsWith(" | tick | 29" + "x".repeat(1000) + "\n"));
    }

    @Test
    public void clearLeavesOnlyItsLineAndFlushPostsTheWholeLog() throws Exception {
        AppDebug.log(ctx, "old", "gone");
        AppDebug.clear(ctx);
        // After clear, the log holds only the line that records the clear itself.
        assertTrue(AppDebug.getLogs(ctx).matches("[^\n]* \\| debug_clear \\| local logs cleared\n"));
        // Five lines of about 1030 characters stay under the cap, so nothing is trimmed before
        // flush.
        for (int i = 0; i < 5; i++) AppDebug.log(ctx, "tick", i + "x".repeat(1000));
        String logs = AppDebug.getLogs(ctx);
        AppDebug.flush(ctx);
        JSONObject flushed = post("debug_flush");
        // Flush sends the whole local log as one detail, marked full, unlike single log posts.
        assertEquals(logs, flushed.getString("detail"));
        assertTrue(flushed.getBoolean("full"));
    }
}
