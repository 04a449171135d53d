// A stand-in for the app's debug-log server (http://notify-host.example), which can't be had here.
// Run: java stubs/DebugLogServer.java PORT. It listens on 127.0.0.1:PORT, takes POST /api/app/debug-log,
// prints each JSON body that AppDebug sends as one line and answers 200. The app reaches it through
// the JVM's proxy setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DebugLogServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/app/debug-log", exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                System.out.println(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("debug-log stand-in on 127.0.0.1:" + args[0]);
    }
}
