/*
 * Checks that LocationUploader.sendLocation POSTs a URL-encoded form to serverUrl. A local
 * HttpServer records each request as method, path, content type and body, and a blocking queue
 * hands it to the test thread. The expected user id is the Wi-Fi MAC set on the shadow WifiInfo
 * with its colons removed. serverUrl is static, so it is saved, pointed at the local server, and
 * restored in finally.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationUploaderTest {

    @Test
    public void sendLocationPostsTheFormToTheTrackingUrl() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("AC:DE:48:00:11:22");
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        // The tracking server stand-in: records method, path, content type and body of each request.
        final BlockingQueue<String[]> arrived = new LinkedBlockingQueue<>();
        // Port 0 picks a free port, read back when serverUrl is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads until the stream ends and read stops returning data.
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            String[] request = {exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), body.toString("UTF-8")};
            // Status 200 with length -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            // Queued after the exchange closes, so the test sees a complete record.
            arrived.add(request);
        });
        server.start();
        String saved = LocationUploader.serverUrl;
        try {
            LocationUploader.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/sails/gps/receive";
            // Taken before the call, so the timestamp must lie between this and the time of the
            // check.
            long before = System.currentTimeMillis();
            new LocationUploader(ctx).sendLocation("101", "121.5403", "25.03033");

            // Waits up to 20 s; null means no request arrived.
            String[] request = arrived.poll(20, TimeUnit.SECONDS);
            assertNotNull("nothing reached the tracking server", request);
            assertEquals("POST", request[0]);
            assertEquals("/sails/gps/receive", request[1]);
            assertTrue(request[2].startsWith("application/x-www-form-urlencoded"));
            Map<String, String> form = new HashMap<>();
            // Splits on "&", then only at the first "=", so a value holding "=" stays whole;
            // values are URL-decoded.
            for (String pair : request[3].split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            assertEquals("ACDE48001122", form.get("userId"));
            assertEquals("121.5403", form.get("x"));
            assertEquals("25.03033", form.get("y"));
            // The first argument of sendLocation is the floor id, the second x, the third y.
            assertEquals("101", form.get("floorId"));
            long stamp = Long.parseLong(form.get("timestamp"));
            assertTrue(stamp >= before && stamp <= System.currentTimeMillis());
        } finally {
            // Restored even when an assert fails, so the static URL never keeps the local port.
            LocationUploader.serverUrl = saved;
            server.stop(0);
        }
    }
}
