/*
 * Sends one HTTP request per call and returns the response body as text. get, post, put and delete
 * all funnel into send and differ only in the method name and whether a payload is passed. get
 * hands send a null payload, so its body argument never leaves the device. Each call opens and
 * closes its own connection and keeps no state between calls, and post, put and delete drop the
 * text that send returns.
 */
package com.dorvofen.cme;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP requests to the CME server through HttpURLConnection. A GET carries its body only in the
 * query that CMEManager built into the url; POST, PUT and DELETE send the body as the JSON payload.
 * A status of 400 or more throws IOException. CMEImp passes false for the last argument of post,
 * put and delete, and it changes nothing here.
 */
final class ServerUtilities {

    private ServerUtilities() {
    }

    public static String get(Context context, String url, String body) throws IOException {
        return send("GET", url, null);
    }

    public static void post(Context context, String url, String body, boolean option) throws IOException {
        send("POST", url, body);
    }

    public static void put(Context context, String url, String body, boolean option) throws IOException {
        send("PUT", url, body);
    }

    public static void delete(Context context, String url, String body, boolean option) throws IOException {
        send("DELETE", url, body);
    }

    /**
     * Writes the payload only when there is one, then reads the status, and reads the body only
     * after a status below 400. The body is gathered fully in memory before it is decoded, and the
     * connection is closed on every path.
     */
    private static String send(String method, String url, String payload) throws IOException {

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // A null or empty payload skips setDoOutput and the Content-Type header, so such a
            // request goes out with no body at all.
            if (payload != null && payload.length() > 0) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload.getBytes("UTF-8"));
                }
            }

            // The status is checked first because HttpURLConnection.getInputStream itself throws
            // for error statuses; this gives one uniform message with the method, url and code
            // instead.
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException(method + " " + url + " answered " + status);
            }

            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    response.write(buffer, 0, read);
                }
                // Decoding the whole buffer at once keeps a multi-byte UTF-8 character intact even
                // when it was split across two 4096-byte reads.
                return response.toString("UTF-8");
            }
        }
        finally {
            // Runs after a normal return and after the thrown IOException alike, so an error
            // status never leaves the connection open.
            connection.disconnect();
        }
    }
}
