/*
 * Builds the ad-list URL, fetches and parses it as JSON, and posts event logs to the ad server.
 * Both paths take the base address from server() and build their query or form strings with param.
 * getJSONFromUrl blocks its caller. send_Log hands its POST to one daemon thread, so logs leave in
 * the order they were queued and the caller never waits.
 */
package com.prilatec.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the ad server: the zone's ad list (GET {server}/ads?...) and event logs
 * (POST {server}/log). The server's base URL is the system property prilatec.ad.server.
 */
public class ConnectionUtil {
    /**
     * Read again on every request, so changing the property redirects later calls.
     */
    public static final String SERVER_PROPERTY = "prilatec.ad.server";
    public static final String DEFAULT_SERVER = "https://ad.gamestudio.example";
    /**
     * Applied to connect and to read separately, so one request can take about 20 seconds.
     */
    private static final int TIMEOUT_MS = 10000;

    /** One background thread sends the logs in the order they were posted. */
    private static final ExecutorService LOG_SENDER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "prilatec-send-log");
        // Daemon, so pending log sends do not keep the process alive.
        t.setDaemon(true);
        return t;
    });

    private static String server() {
        String base = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    private static void param(StringBuilder b, String name, String value) {
        // Adds & only between pairs. It adds none to an empty builder (form bodies) and none right
        // after a URL's ?, so "…/ads?" becomes "…/ads?zoneid=7&adid=…".
        if (b.length() > 0 && b.charAt(b.length() - 1) != '?') {
            b.append('&');
        }
        try {
            // A null value is sent as empty, and URLEncoder turns spaces into +.
            b.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** The ad-list request of the entry's zone for a device in the given country. */
    public static String makeUrl(AdEntry entry, String country) {
        StringBuilder b = new StringBuilder(server()).append("/ads?");
        param(b, "zoneid", entry.zoneid);
        param(b, "adid", entry.adid);
        param(b, "cuid", entry.cuid);
        param(b, "country", country);
        param(b, "obhversion", entry.obhversion);
        param(b, "os", "android");
        return b.toString();
    }

    /** GETs url and parses the body; null on any connection, HTTP or JSON failure. Blocks. */
    public static JSONObject getJSONFromUrl(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            // getResponseCode performs the request. Any status other than 200, even another 2xx,
            // yields null.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                LogUtil.write_Log("ConnectionUtil", "getJSONFromUrl HTTP " + code + " : " + url);
                return null;
            }
            return new JSONObject(read(conn.getInputStream()));
        } catch (Exception e) {
            LogUtil.write_Log("ConnectionUtil", "getJSONFromUrl error : " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies 4 KB chunks until read returns -1, buffering the whole body in memory.
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            // Decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }

    /**
     * Logs one event (logTypeName: req, load, fail, click, ... or an adapter's own failure text)
     * of an ad format for an entry. Returns at once; the POST runs on a background thread and a
     * failed send is only logged.
     */
    public static void send_Log(Context context, String adTypeName, String logTypeName, AdEntry entry) {
        // Starts empty, so param adds no leading & and the body reads like
        // ad=banner&log=req&app=….
        StringBuilder b = new StringBuilder();
        param(b, "ad", adTypeName);
        param(b, "log", logTypeName);
        // A null context sends an empty app value instead of failing.
        param(b, "app", context != null ? context.getPackageName() : "");
        // Without an entry only ad, log and app are sent.
        if (entry != null) {
            param(b, "zoneid", entry.zoneid);
            param(b, "realzoneid", entry.realzoneid);
            param(b, "uuid", entry.uuid);
            param(b, "adtype", entry.adtype);
            param(b, "adcode", entry.adcode);
            param(b, "advidx", entry.advidx);
            param(b, "areaidx", entry.areaidx);
            param(b, "order", String.valueOf(entry.order));
            param(b, "price", entry.price);
            param(b, "adid", entry.adid);
            param(b, "cuid", entry.cuid);
            param(b, "obhversion", entry.obhversion);
            param(b, "crosscall", String.valueOf(entry.crossCall));
        }
        final String body = b.toString();
        final String url = server() + "/log";
        // The URL and body are fixed before queueing, so later changes to the entry do not alter a
        // log already queued.
        LOG_SENDER.execute(() -> post(url, body));
    }

    private static void post(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // The response is read and discarded, from the error stream when the status is 400 or
            // higher.
            read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
            // A non-200 send is logged and not retried.
            if (code != HttpURLConnection.HTTP_OK) {
                LogUtil.write_Log("ConnectionUtil", "send_Log HTTP " + code);
            }
        } catch (Exception e) {
            LogUtil.write_Log("ConnectionUtil", "send_Log error : " + e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
