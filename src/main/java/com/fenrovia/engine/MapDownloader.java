/*
 * Fetches building info and map zips from the map server over HTTP, starting a new thread for each
 * call. requestMapInfo must come first: it clears cancelled, records the building id and sets
 * mapZipFile under the app's files directory, and both download methods then reuse those fields
 * through download. download streams the body into a sibling .part file and renames it over
 * mapZipFile only after the whole body has arrived with no cancel seen. open builds the URL,
 * applies the timeouts and turns any reply other than 200 into an IOException, which each caller
 * reports through its callback's failure method.
 */
package com.fenrovia.engine;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the map cloud. Plain HTTP GETs on a worker thread, one per request; the callbacks
 * are called from that thread.
 * <ul>
 * <li>{baseUrl}/buildings/{id}/info?token={token}: JSON {"id", "mapTimestamp"}</li>
 * <li>{baseUrl}/buildings/{id}/map.zip?token={token}: the map zip, with Content-Length</li>
 * </ul>
 * Errors come as HTTP 403/404 with a JSON body {"error": message}.
 */
class MapDownloader {
    /** Server address, shared by all instances; set by SAILS.setServerURL. */
    static String baseUrl;

    /** Set to stop the running download, which then fails. A new info request clears it. */
    volatile boolean cancelled = false;
    /**
     * Written by the worker thread of requestMapInfo just before onSuccess is called, so the new
     * timestamp is there from that callback on.
     */
    final BuildingInfo buildingInfo = new BuildingInfo();
    /** The zip of the current building, filesDir/{id}.zip. */
    File mapZipFile;
    private final Context context;
    private String token;
    private String buildingId;
    /**
     * In milliseconds: 15 s to connect and 30 s between reads unless setTimeouts changes them. A
     * change applies to connections opened after it.
     */
    private int connectTimeout = 15000;
    private int readTimeout = 30000;

    /**
     * What the cloud tells about a building.
     */
    static class BuildingInfo {
        /**
         * Stays empty until an info request succeeds. A failed request leaves the previous value.
         */
        String mapTimestamp = "";
    }

    MapDownloader(Context context) {
        this.context = context;
    }

    void setToken(String token) {
        this.token = token;
    }

    void setTimeouts(int connectMs, int readMs) {
        this.connectTimeout = connectMs;
        this.readTimeout = readMs;
    }

    /**
     * Fetches the info of building id into buildingInfo; later downloads fetch this building.
     */
    void requestMapInfo(final String id, final SAILS.OnFinishCallback callback) {
        // Clearing the flag here lets a cancelled downloader be used again. It also drops a cancel
        // that was set before this call.
        cancelled = false;
        buildingId = id;
        // The name depends only on the id, so asking for the same building again points at the
        // same zip, and a later download replaces it.
        mapZipFile = new File(context.getFilesDir(), id + ".zip");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = open(id, "info");
                    try {
                        InputStream in = connection.getInputStream();
                        String body = readText(in);
                        in.close();
                        // A body that is not JSON or has no mapTimestamp throws JSONException,
                        // which leaves buildingInfo unchanged and is reported as a failure.
                        buildingInfo.mapTimestamp = new JSONObject(body).getString("mapTimestamp");
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException | JSONException e) {
                    // The return keeps onSuccess from following onFailed, so each request reports
                    // exactly one outcome.
                    callback.onFailed(e.toString());
                    return;
                }
                callback.onSuccess("");
            }
        }).start();
    }

    /**
     * Downloads the map zip of the building into mapZipFile.
     */
    void downloadMap(final SAILS.OnFinishCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With a null callback, download skips every progress report.
                    download(null);
                } catch (IOException e) {
                    callback.onFailed(e.toString());
                    return;
                }
                callback.onSuccess("");
            }
        }).start();
    }

    /**
     * Downloads the map zip, reporting progress 0..99 while it runs and (true, 100) once
     * mapZipFile is complete.
     */
    void downloadMapWithProgress(final SAILS.OnLoadStatusCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(callback);
                } catch (IOException e) {
                    callback.onNetworkLoadingFailed(e.toString());
                    return;
                }
                // 100 is sent only here, after the rename, because download caps its own reports
                // at 99.
                callback.onNetworkLoadingProgress(true, 100);
            }
        }).start();
    }

    /**
     * Writes the zip to a temporary file first, so a failed download leaves mapZipFile as it was.
     */
    private void download(SAILS.OnLoadStatusCallback progress) throws IOException {
        // Read once into a local, so this download renames to the file it started with even if
        // requestMapInfo points mapZipFile elsewhere meanwhile.
        File zipFile = mapZipFile;
        File partFile = new File(zipFile.getPath() + ".part");
        HttpURLConnection connection = open(buildingId, "map.zip");
        try {
            // getContentLength gives -1 when the server sends no length. Then only the initial 0
            // is reported, with no percentages.
            long length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long received = 0;
                int reported = 0;
                if (progress != null) progress.onNetworkLoadingProgress(false, 0);
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read and before the write, so a cancel stops the transfer
                    // within one more 8192-byte buffer.
                    if (cancelled) throw new IOException("download cancelled");
                    out.write(buffer, 0, n);
                    received += n;
                    if (progress != null && length > 0) {
                        // The multiplication is done in long, so large files do not overflow. For
                        // example, 5,000 of 20,000 bytes gives 25, and the full 20,000 gives 100,
                        // which min caps at 99.
                        int percent = (int) Math.min(99, received * 100 / length);
                        // Reports only when the whole percent rises, so there are at most 99
                        // progress calls however many buffers arrive.
                        if (percent > reported) {
                            reported = percent;
                            progress.onNetworkLoadingProgress(false, percent);
                        }
                    }
                }
            } finally {
                // The .part file is closed, and so flushed, before the rename below.
                out.close();
                in.close();
            }
            // Catches a cancel set during the last read, after the loop has ended, so the old zip
            // is still kept.
            if (cancelled) throw new IOException("download cancelled");
            // renameTo reports failure by returning false rather than by throwing, so the failure
            // is turned into an exception here.
            if (!partFile.renameTo(zipFile)) throw new IOException("cannot write " + zipFile);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Opens GET {baseUrl}/buildings/{id}/{resource}?token=...; an answer other than 200 throws
     * with the server's error message.
     */
    private HttpURLConnection open(String id, String resource) throws IOException {
        // A cancel set before the request starts fails it before any network use.
        if (cancelled) throw new IOException("download cancelled");
        // Drops one trailing slash, so the same base with or without a final slash gives the same
        // URL.
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        // Only the token is URL-encoded. The id and resource are inserted as given.
        URL url = new URL(base + "/buildings/" + id + "/" + resource + "?token="
                + URLEncoder.encode(token, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // This call sends the request. Connection failures and timeouts throw IOException here and
        // reach the caller unchanged.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            String message = "HTTP " + code;
            // With no error body the message is just the status, for example "HTTP 404".
            InputStream err = connection.getErrorStream();
            if (err != null) {
                try {
                    // For example, a 403 with body {"error":"bad token"} becomes "HTTP 403: bad
                    // token".
                    message += ": " + new JSONObject(readText(err)).getString("error");
                } catch (JSONException e) {
                    // not the JSON error body; the status code is the message
                } finally {
                    err.close();
                }
            }
            // No connection is returned on error, so it is released here before throwing.
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8. It does not close the stream;
     * the callers do.
     */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
