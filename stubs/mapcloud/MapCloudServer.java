/*
 * Stand-in for the map cloud, which can't be had here: a small HTTP server on 127.0.0.1 that serves
 * the building folders under one directory to MapDownloader. A building is a folder <dir>/<id>/ that
 * holds its map files and a token.txt with the project token (token.txt is not served).
 *
 *   GET /buildings/<id>/info?token=<token>     -> {"id":"<id>","mapTimestamp":"<hash of the map files>"}
 *   GET /buildings/<id>/map.zip?token=<token>  -> the map files as a zip, built from the folder on each request
 *
 * An unknown building gives 404 and a wrong token 403, each with {"error":"<message>"}.
 * Run alone: java stubs/mapcloud/MapCloudServer.java <buildings dir> [port]   (port 0 or none: a free one)
 * In tests:  MapCloudServer cloud = MapCloudServer.start(dir, 0); ... cloud.baseUrl() ... cloud.stop();
 */
package mapcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MapCloudServer {

    private final HttpServer server;
    private final File dir;

    private MapCloudServer(HttpServer server, File dir) {
        this.server = server;
        this.dir = dir;
    }

    /** Starts serving the building folders in dir on 127.0.0.1; port 0 picks a free port. */
    public static MapCloudServer start(File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        MapCloudServer cloud = new MapCloudServer(server, dir);
        server.createContext("/buildings/", cloud::handle);
        server.start();
        return cloud;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL to give SAILS.setServerURL, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // /buildings/<id>/<info|map.zip>
            String[] parts = exchange.getRequestURI().getPath().split("/");
            if (!exchange.getRequestMethod().equals("GET") || parts.length != 4
                    || !(parts[3].equals("info") || parts[3].equals("map.zip"))) {
                sendError(exchange, 404, "not found");
                return;
            }
            String id = parts[2];
            File building = new File(dir, id);
            File tokenFile = new File(building, "token.txt");
            // A building is a folder of dir that holds a token.
            if (!tokenFile.isFile()) {
                sendError(exchange, 404, "unknown building " + id);
                return;
            }
            String token = new String(Files.readAllBytes(tokenFile.toPath()), StandardCharsets.UTF_8).trim();
            if (!token.equals(queryParameter(exchange, "token"))) {
                sendError(exchange, 403, "wrong token for building " + id);
                return;
            }
            List<String> files = mapFiles(building);
            if (parts[3].equals("info")) {
                String json = "{\"id\":\"" + id + "\",\"mapTimestamp\":\"" + hash(building, files) + "\"}";
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/zip", zip(building, files));
            }
        } finally {
            exchange.close();
        }
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Paths of the building's map files relative to its folder, sorted, without token.txt. */
    private static List<String> mapFiles(File building) {
        List<String> out = new ArrayList<>();
        collect(building, "", out);
        out.remove("token.txt");
        Collections.sort(out);
        return out;
    }

    private static void collect(File folder, String prefix, List<String> out) {
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, prefix + child.getName() + "/", out);
            } else {
                out.add(prefix + child.getName());
            }
        }
    }

    /** The map timestamp: a SHA-1 over the names and contents of the map files, so any change gives a new one. */
    private static String hash(File building, List<String> files) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (String name : files) {
                digest.update(name.getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                digest.update(Files.readAllBytes(new File(building, name).toPath()));
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] zip(File building, List<String> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : files) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(new File(building, name).toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        String json = "{\"error\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the whole body with its Content-Length. */
    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/mapcloud/MapCloudServer.java <buildings dir> [port]");
            System.exit(2);
        }
        MapCloudServer cloud = start(new File(args[0]).getAbsoluteFile(), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Map cloud stand-in serving " + args[0] + " at " + cloud.baseUrl());
    }
}
