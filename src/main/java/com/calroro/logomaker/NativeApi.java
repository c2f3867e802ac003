package com.calroro.logomaker;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking JSON client of the Lumenfield account service, called on the callers' worker threads.
 * The session cookie is kept in preferences, so a sign-in lasts across restarts. Every response
 * carries the session's CSRF token, kept beside it, and the latest one goes with each POST, which
 * is why every caller reads before it writes.
 */
final class NativeApi {
    static final class Failure extends IOException {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    private static final String ORIGIN = "https://lumenfield.example";
    private final SharedPreferences session;

    NativeApi(Context context) { session = context.getSharedPreferences("native-api", Context.MODE_PRIVATE); }

    JSONObject get(String path) throws IOException, JSONException { return request(path, null); }
    JSONObject post(String path, JSONObject body) throws IOException, JSONException { return request(path, body); }

    private JSONObject request(String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        try {
            connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
            connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            String cookie = session.getString("session", "");
            if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", "session=" + cookie);
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("X-CSRF-Token", session.getString("csrf", ""));
                try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = connection.getResponseCode();
            String token = connection.getHeaderField("X-CSRF-Token");
            if (token != null) session.edit().putString("csrf", token).apply();
            // Index 0 is the status line, whose key is null.
            for (int index = 0; connection.getHeaderField(index) != null; index++) {
                String value = connection.getHeaderField(index);
                if ("Set-Cookie".equalsIgnoreCase(connection.getHeaderFieldKey(index)) && value.startsWith("session=")) session.edit().putString("session", value.substring(8).split(";", 2)[0]).apply();
            }
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (in != null) try (InputStream stream = in) { text = new String(read(stream, 16 * 1024 * 1024), StandardCharsets.UTF_8); }
            if (status / 100 == 2) return new JSONObject(text);
            // The server's own text is shown to the user as it is.
            JSONObject error;
            try { error = new JSONObject(text); } catch (JSONException unreadable) { error = new JSONObject(); }
            throw new Failure(status, error.optString("error", error.optString("message", "Lumenfield Labs could not complete the request. Try again.")));
        } finally { connection.disconnect(); }
    }

    /**
     * A body longer than limit throws rather than being cut short, because callers parse it as a
     * whole JSON document.
     */
    static byte[] read(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1;) {
            if (out.size() + count > limit) throw new IOException("Response too large.");
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
