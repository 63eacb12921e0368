/*
 * Posts the device's floor position to a tracking server as a URL-encoded form, using one
 * background thread per report. The constructor works out a user id from the Wi-Fi MAC address and
 * builds the HTTP parameters once. sendLocation reuses both for every request and reports nothing
 * back to the caller.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 上傳即時定位至 Server
 */
class LocationUploader {
    private Context context;
    /**
     * Static, so every instance posts to the same endpoint, and changing it affects only requests
     * started afterwards.
     */
    static String serverUrl = "http://tracking.example:8080/sails/gps/receive";
    final String userId;
    final BasicHttpParams httpParams;

    LocationUploader(Context context) {
        this.context = context;

        WifiManager wifiMan = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        // Runs once, so the id stays fixed for this instance's lifetime; stripping colons turns
        // "aa:bb:cc:dd:ee:ff" into "aabbccddeeff".
        this.userId = wifiInf.getMacAddress().replace(":", "");

        // Shared by every request this instance sends; both timeouts are in milliseconds.
        this.httpParams = new BasicHttpParams();
        // 设置连接超时和 Socket 超时
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        // 设置重定向
        HttpClientParams.setRedirecting(httpParams, false);
    }

    /**
     * Returns at once; the POST runs on a new thread, so the caller never waits on the network.
     * The timestamp is taken when that thread runs, not when this method is called.
     */
    void sendLocation(final String floorId, final String x, final String y) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost req = new HttpPost(serverUrl);
                req.setParams(httpParams);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("userId", userId));
                nameValuePairs.add(new BasicNameValuePair("x", x));
                nameValuePairs.add(new BasicNameValuePair("y", y));
                nameValuePairs.add(new BasicNameValuePair("floorId", floorId));
                nameValuePairs.add(new BasicNameValuePair("timestamp", Long.toString(System.currentTimeMillis())));

                try {
                    req.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                    // A new client for each report; the response is never read.
                    HttpClient httpClient = new DefaultHttpClient();
                    httpClient.execute(req);
                    httpClient.getConnectionManager().shutdown();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
