/*
 * Stand-in for the authentication server the profile's requests go to (it can't be had here): a
 * small HTTP server on 127.0.0.1 that computes each answer from the request, in the server's XML
 * answer format (<DP4Mobile retCode=... ><Child .../></DP4Mobile>). It answers the server time
 * with a message, and whether an update of the app is due for the version the app sends. Start it
 * beside the app with `java -cp target/classes app.server.StubServer [port]` (8765 by default, the
 * port of static.properties' serverUrl); the tests start it in-process.
 */
package app.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StubServer {
    private final HttpServer server;
    /** The newest version of the app, and the oldest one still allowed. */
    private volatile String latestVersion = "0";
    private volatile String minimumVersion = "0";
    private boolean stopped;

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/time", exchange -> answer(exchange, "retCode=\"0\" serverTime=\""
                + System.currentTimeMillis() / 1000 + "\" message=\"Server time synchronized for "
                + query(exchange).get("serial") + ".\"", ""));
        server.createContext("/update", exchange -> answer(exchange, "retCode=\"0\" updateApplication=\""
                + updateMode(query(exchange).get("version")) + "\"", ""));
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        server.start();
        System.out.println("Stub server on 127.0.0.1:" + server.server.getAddress().getPort());
    }

    public void start() {
        server.start();
    }

    /**
     * Stops answering; stopping a stopped server does nothing.
     */
    public synchronized void stop() {
        if (!stopped) {
            stopped = true;
            server.stop(0);
        }
    }

    /**
     * The versions the update check compares the app's with.
     */
    public void setVersions(String latest, String minimum) {
        latestVersion = latest;
        minimumVersion = minimum;
    }

    /**
     * "mandatory" below the oldest version allowed, "optional" below the newest, else "no".
     */
    private String updateMode(String version) {
        if (compare(version, minimumVersion) < 0) {
            return "mandatory";
        }
        return compare(version, latestVersion) < 0 ? "optional" : "no";
    }

    /**
     * Dotted versions compared number by number; a missing version is the oldest.
     */
    private static int compare(String a, String b) {
        String[] left = a == null || a.isEmpty() ? new String[] {"0"} : a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int difference = Integer.parseInt(i < left.length ? left[i] : "0")
                    - Integer.parseInt(i < right.length ? right[i] : "0");
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String text : new String[] {query, body}) {
            if (text != null && !text.isEmpty()) {
                for (String pair : text.split("&")) {
                    String[] parts = pair.split("=", 2);
                    values.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
                }
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, String attributes, String children) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DP4Mobile " + attributes + ">" + children
                + "</DP4Mobile>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
