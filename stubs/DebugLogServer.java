// A stand-in for the app's debug-log server (https://notify-host.example), which can't be had here.
// Run: java stubs/DebugLogServer.java PORT. It listens on 127.0.0.1:PORT as the proxy that the app is pointed
// at by the JVM's proxy setting (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT), opens each CONNECT
// tunnel itself and speaks TLS in it with stubs/notify-host.p12, a self-signed certificate for
// notify-host.example that the build has the app trust. It takes POST /api/app/debug-log, prints each JSON
// body that AppDebug sends as one line and answers 200.
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class DebugLogServer {
    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/notify-host.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("debug-log stand-in on 127.0.0.1:" + args[0]);
        while (true) {
            Socket raw = server.accept();
            new Thread(() -> serve(tls, raw)).start();
        }
    }

    private static void serve(SSLContext tls, Socket raw) {
        try (raw) {
            InputStream rawIn = raw.getInputStream();
            String connect = readLine(rawIn);
            while (!readLine(rawIn).isEmpty()) {}
            if (!connect.startsWith("CONNECT ")) {
                raw.getOutputStream().write(status("405 Method Not Allowed"));
                return;
            }
            raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(raw, raw.getInetAddress().getHostAddress(), raw.getPort(), true);
            socket.setUseClientMode(false);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            for (String request; !(request = readLine(in)).isEmpty(); ) {
                int length = 0;
                for (String header; !(header = readLine(in)).isEmpty(); ) {
                    if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
                }
                byte[] body = in.readNBytes(length);
                boolean taken = request.startsWith("POST /api/app/debug-log ");
                if (taken) System.out.println(new String(body, StandardCharsets.UTF_8));
                out.write(status(taken ? "200 OK" : "404 Not Found"));
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("debug-log stand-in: " + e);
        }
    }

    private static byte[] status(String status) {
        return ("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    /** One line of a request's head, without its CRLF; empty at the blank line or the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }
}
