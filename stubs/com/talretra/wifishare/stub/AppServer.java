// Stand-in for the app's own server (Constants.APP_SERVER, not to be had): POST app/ad answers {flag, message, data}
// with the ad status from this server's settings, POST app/feedback records the form it receives. JDK only, no android.*.
package com.talretra.wifishare.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppServer {
    /** ADStatus's JSON fields; each one set in the settings goes into app/ad's data. */
    static final String[] AD_FIELDS = {"appChannel", "appName", "appPackage", "appVersionName", "id", "admobStatus", "admobWeight",
            "recommendApp", "recommendUrl", "gdtStatus", "gdtweight", "ttStatus", "ttWeight"};

    private final HttpServer server;
    private final List<Map<String, String>> feedbacks = new CopyOnWriteArrayList<>();

    /** Listens on the loopback port; settings are read on every app/ad request, so changes apply to the next one. */
    public AppServer(int port, Properties settings) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/ad", exchange -> {
            StringBuilder data = new StringBuilder();
            for (String field : AD_FIELDS) {
                String value = settings.getProperty(field);
                if (value != null) data.append(data.length() == 0 ? "" : ",").append(quote(field)).append(':').append(quote(value));
            }
            answer(exchange, "{" + data + "}");
        });
        server.createContext("/app/feedback", exchange -> {
            Map<String, String> form = new TreeMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            feedbacks.add(form);
            System.out.println("feedback " + form);
            answer(exchange, "{}");
        });
    }

    public AppServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The feedback forms received so far, in order. */
    public List<Map<String, String>> feedbacks() {
        return feedbacks;
    }

    private static void answer(HttpExchange exchange, String data) throws IOException {
        byte[] body = ("{\"flag\":true,\"message\":\"success\",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Usage: java [-DgdtStatus=1 -Dgdtweight=85 ...] -cp target/classes com.talretra.wifishare.stub.AppServer port; ad settings come from system properties. */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new AppServer(port, System.getProperties()).start();
        System.out.println("app server on http://127.0.0.1:" + port + "/");
    }
}
