/*
 * Identifies an access point by a numeric BSSID plus SSID, ordering keys by BSSID and then SSID so
 * that sorted lists of keys can be binary-searched. rssi starts at the most negative finite double
 * until set.
 */
package com.fenrovia.engine;

class ApKey
        implements Comparable<Object>
{
    final long bssid;
    final String ssid;
    double rssi;

    ApKey(final long bssid, final String ssid) {
        this.rssi = -Double.MAX_VALUE;
        this.bssid = bssid;
        this.ssid = ssid;
    }

    // Packs a colon-separated MAC address into a long.
    static long bssidToLong(final String s) {
        // Joins the six hex pairs and parses them as one number, e.g. "00:1A:2B:3C:4D:5E" gives
        // 0x001A2B3C4D5E; input shorter than 17 characters throws.
        return Long.valueOf(s.substring(0, 2) + s.substring(3, 5) + s.substring(6, 8) + s.substring(9, 11) + s.substring(12, 14) + s.substring(15, 17), 16);
    }

    public int compareKey(final ApKey apKey) {
        if (this.bssid > apKey.bssid) {
            return 1;
        }
        if (this.bssid == apKey.bssid) {
            return this.ssid.compareTo(apKey.ssid);
        }
        return -1;
    }

    @Override
    public int compareTo(final Object o) {
        return this.compareKey((ApKey)o);
    }
}
