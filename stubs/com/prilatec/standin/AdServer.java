/*
 * Stand-in for the ad server the ad SDK (com.prilatec.sdk.ConnectionUtil) talks to, which can't be
 * had here. A JDK HttpServer on 127.0.0.1 (free port):
 *   GET  /ads?zoneid=...  the zone's ad list as {"command":"ok","label_service":{...},"ads":{...}},
 *                         {"command":"fail",...} for a zone it was not given;
 *   POST /log             a form-encoded event (ad, log, zoneid, adtype, uuid, ...), recorded.
 * Point the SDK at it with System.setProperty("prilatec.ad.server", server.baseUrl()).
 */
package com.prilatec.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdServer implements AutoCloseable {
    private final HttpServer server;
    /** zone id -> the answer body served for it */
    private final Map<String, String> zones = new ConcurrentHashMap<>();
    private final List<Map<String, String>> events = new ArrayList<>();
    private final List<Map<String, String>> requests = new ArrayList<>();

    private AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ads", this::ads);
        server.createContext("/log", this::log);
        server.start();
    }

    public static AdServer start() throws IOException {
        return new AdServer();
    }

    /** The base URL to set as the system property prilatec.ad.server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Serves zoneId with these ad rows (JSON objects, in this order, keyed "0", "1", ...) and this
     * label_service object (null for none). Rows use the fields the SDK reads: adtype, adcode,
     * order, adweight, adv_price, width, height, areaidx, ...
     */
    public void putZone(String zoneId, String labelService, String... rows) throws JSONException {
        JSONObject ads = new JSONObject();
        for (int i = 0; i < rows.length; i++) {
            ads.put(String.valueOf(i), new JSONObject(rows[i]));
        }
        JSONObject answer = new JSONObject().put("command", "ok").put("ads", ads);
        if (labelService != null) {
            answer.put("label_service", new JSONObject(labelService));
        }
        zones.put(zoneId, answer.toString());
    }

    /** The events posted to /log so far, each its form fields (log = req, load, fail, ...). */
    public List<Map<String, String>> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The ad-list requests so far, each its query parameters (zoneid, adid, cuid, country, ...). */
    public List<Map<String, String>> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void ads(HttpExchange ex) throws IOException {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        synchronized (requests) {
            requests.add(query);
        }
        String zone = query.getOrDefault("zoneid", "");
        String body = zones.get(zone);
        if (body == null) {
            body = "{\"command\":\"fail\",\"message\":\"unknown zone: " + zone.replace("\"", "") + "\"}";
        }
        reply(ex, 200, body);
    }

    private void log(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "{\"command\":\"fail\",\"message\":\"POST only\"}");
            return;
        }
        Map<String, String> event = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        synchronized (events) {
            events.add(event);
        }
        reply(ex, 200, "{\"command\":\"ok\"}");
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
