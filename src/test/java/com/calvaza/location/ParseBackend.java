package com.calvaza.location;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import com.calvaza.location.epathmap.EpathLocationSDK;
import com.parse.ParseReset;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The local Parse server that parse/start.sh runs (keys and port from the same environment, with
 * the same defaults). Tests seed and read rows through its REST API with the master key.
 */
public final class ParseBackend {
    public static final String APP_ID = env("PARSE_APP_ID", "calvaza-app");
    public static final String CLIENT_KEY = env("PARSE_CLIENT_KEY", "calvaza-client");
    public static final String MASTER_KEY = env("PARSE_MASTER_KEY", "calvaza-master");
    public static final String URL = "http://127.0.0.1:" + env("PARSE_PORT", "1337") + "/parse/";

    private ParseBackend() {
    }

    private static String env(String name, String value) {
        String set = System.getenv(name);
        return set != null ? set : value;
    }

    /**
     * Starts the SDK on this server as an app does, for the App row appKey.
     */
    public static void startSdk(Context context, String appKey) {
        // Parse watches connectivity (and can be shut down) only with this permission.
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ParseReset.reset();
        EpathLocationSDK.initialize(context, APP_ID, CLIENT_KEY, URL, appKey);
    }

    /**
     * Creates a row of className and returns its objectId.
     */
    public static String create(String className, JSONObject row) throws IOException {
        try {
            return new JSONObject(request("POST", "classes/" + className, row.toString())).getString("objectId");
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Updates a row, e.g. {"projects": {"__op": "AddRelation", "objects": [...]}}.
     */
    public static void update(String className, String objectId, JSONObject change) throws IOException {
        request("PUT", "classes/" + className + "/" + objectId, change.toString());
    }

    /**
     * The rows of className that match where (a JSON query), or all rows when where is null.
     */
    public static JSONArray query(String className, String where) throws IOException {
        String path = "classes/" + className + "?limit=1000"
                + (where == null ? "" : "&where=" + URLEncoder.encode(where, "UTF-8"));
        try {
            return new JSONObject(request("GET", path, null)).getJSONArray("results");
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * A pointer value to a row, for seeding.
     */
    public static JSONObject pointer(String className, String objectId) {
        try {
            return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", APP_ID);
        connection.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            text.write(buffer, 0, n);
        }
        in.close();
        String answer = text.toString("UTF-8");
        if (status >= 400) throw new IOException(method + " " + path + ": " + status + " " + answer);
        return answer;
    }
}
