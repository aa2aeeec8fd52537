/*
 * Stand-in for the MGT server's push-token endpoint: an HTTP server on loopback for POST /putPushToken.
 * It parses the JSON body, refuses one without appKey or idx, keeps the latest registration per idx and
 * answers in the bridge's result shape. Only the start (AppStart) and the tests use it; it is not the app.
 */
package com.zenberia.mgt;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class PushTokenServer {
    private final HttpServer server;
    private final Map<String, JsonObject> registrations = new LinkedHashMap<>();

    public PushTokenServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/putPushToken", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                putPushToken(exchange);
            }
        });
        server.start();
    }

    /** The base URL for the MGT_URL preference. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The latest registration of idx, waiting up to timeoutMs for one to arrive; null when none came. */
    public synchronized JsonObject awaitRegistration(String idx, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!registrations.containsKey(idx) && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return registrations.get(idx);
    }

    public synchronized Map<String, JsonObject> registrations() {
        return new LinkedHashMap<>(registrations);
    }

    public void stop() {
        server.stop(0);
    }

    private void putPushToken(HttpExchange exchange) throws IOException {
        int status;
        String answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IllegalArgumentException("POST only");
            }
            JsonObject body = new JsonParser().parse(read(exchange.getRequestBody())).getAsJsonObject();
            if (!body.has("appKey") || !body.has("idx")) {
                throw new IllegalArgumentException("appKey and idx are required");
            }
            synchronized (this) {
                registrations.put(body.get("idx").getAsString(), body);
                notifyAll();
            }
            JsonObject result = new JsonObject();
            result.add("idx", body.get("idx"));
            status = 200;
            answer = answer("", result, "0");
        } catch (RuntimeException e) {
            status = 400;
            answer = answer(String.valueOf(e.getMessage()), null, "-1");
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String answer(String errmsg, JsonObject result, String code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errmsg", errmsg);
        if (result == null) {
            answer.addProperty("result", "");
        } else {
            answer.add("result", result);
        }
        answer.addProperty("return", code);
        return answer.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
