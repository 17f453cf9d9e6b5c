/*
 * Wraps HttpURLConnection for GET downloads and octet-stream POSTs with JSON answers, through one
 * shared instance made on first use. Both paths open a connection with 30-second connect and read
 * timeouts and then read the whole body in answer, which checks the status and always disconnects.
 */
package com.u3u2.main.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Plain HTTP calls to the game's servers; any status other than 200 is an IOException. */
public class HttpHelp {
    private static final int TIMEOUT_MILLIS = 30 * 1000;

    private static HttpHelp instance;

    /**
     * The context is not kept; synchronized so two threads calling at once still get the same
     * single instance.
     */
    public static synchronized HttpHelp getInstance(Context context) {
        if (instance == null) {
            instance = new HttpHelp();
        }
        return instance;
    }

    /** GETs url and returns its body. */
    public byte[] DownLoad(String url) throws IOException {
        return answer(open(url));
    }

    /** POSTs data to url and returns its JSON answer. */
    public JSONObject uploadPostUrlRequest(String url, byte[] data) throws IOException, JSONException {
        HttpURLConnection conn = open(url);
        conn.setDoOutput(true);
        // Sends a Content-Length of data's size and streams the body instead of buffering it.
        conn.setFixedLengthStreamingMode(data.length);
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(data);
        }
        // The body is decoded as UTF-8 and must be one JSON object, or JSONException is thrown.
        return new JSONObject(new String(answer(conn), "UTF-8"));
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        return conn;
    }

    private static byte[] answer(HttpURLConnection conn) throws IOException {
        try {
            // getResponseCode sends the request, for a GET too; whether it throws or the status is
            // not 200, the finally still disconnects.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + conn.getURL());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies 4096 bytes at a time until the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}
