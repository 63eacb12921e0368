package com.fenrovia.engine;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Rule-based selection of Wi-Fi scan results. With no ADD_IN rule, every result is empty.
 */
class WifiScanFilter
{
    static final int MODE_FILTER_OUT = 0;
    static final int MODE_ADD_IN = 1;
    List<WifiFilterRule> rules = new ArrayList<WifiFilterRule>();
    // Strongest signal first.
    Comparator<ScanResult> levelOrder = new Comparator<ScanResult>() {
        public int compareByLevel(final ScanResult scanResult, final ScanResult scanResult2) {
            // Levels are small negative dBm values, so the subtraction cannot overflow.
            return scanResult2.level - scanResult.level;
        }

        @Override
        public int compare(final ScanResult o, final ScanResult o2) {
            return this.compareByLevel(o, o2);
        }
    };

    static String modeName(final int n) {
        switch (n) {
            case MODE_FILTER_OUT: {
                return "FILTER_OUT";
            }
            case MODE_ADD_IN: {
                return "ADD_IN";
            }
            default: {
                return "NULL";
            }
        }
    }

    /**
     * Returns a new list sorted with the strongest signal first; the input list keeps its order.
     */
    List<ScanResult> filterByLevel(final List<ScanResult> list) {
        final List<ScanResult> applyRules = this.applyRules(list);
        Collections.sort(applyRules, this.levelOrder);
        return applyRules;
    }

    List<ScanResult> filterTop(final List<ScanResult> list, final int n) {
        final List<ScanResult> applyRules = this.applyRules(list);
        Collections.sort(applyRules, this.levelOrder);
        if (applyRules.size() < n) {
            return applyRules;
        }
        return applyRules.subList(0, n);
    }

    // Keeps results matched by an ADD_IN rule, then drops those matched by a FILTER_OUT rule.
    List<ScanResult> applyRules(final List<ScanResult> list) {
        final ArrayList<ScanResult> list2 = new ArrayList<ScanResult>();
        for (final ScanResult scanResult : list) {
            for (final WifiFilterRule wifiFilterRule : this.rules) {
                if (wifiFilterRule.mode != MODE_ADD_IN || ((wifiFilterRule.ssid != null && !scanResult.SSID.equals(wifiFilterRule.ssid)) || (wifiFilterRule.bssid != 0L && wifiFilterRule.bssid != ApKey.bssidToLong(scanResult.BSSID)) || (wifiFilterRule.bssidPrefix != null && !scanResult.BSSID.substring(0, 8).equals(wifiFilterRule.bssidPrefix)))) {
                    continue;
                }
                list2.add(scanResult);
                break;
            }
        }
        // Iterates a copy because list2 is modified inside the loop.
        for (final ScanResult scanResult2 : new ArrayList<ScanResult>(list2)) {
            for (final WifiFilterRule wifiFilterRule2 : this.rules) {
                if (wifiFilterRule2.mode != MODE_FILTER_OUT || ((wifiFilterRule2.ssid != null && !scanResult2.SSID.equals(wifiFilterRule2.ssid)) || (wifiFilterRule2.bssid != 0L && wifiFilterRule2.bssid != ApKey.bssidToLong(scanResult2.BSSID)) || (wifiFilterRule2.bssidPrefix != null && !scanResult2.BSSID.substring(0, 8).equals(wifiFilterRule2.bssidPrefix)))) {
                    continue;
                }
                list2.remove(scanResult2);
                break;
            }
        }
        return list2;
    }

    /**
     * The arguments are bssid, ssid, bssid prefix and mode, in that order.
     */
    WifiScanFilter addRule(final long n, final String s, final String s2, final int n2) {
        this.rules.add(new WifiFilterRule(n, s, s2, n2));
        return this;
    }

    class WifiFilterRule
    {
        final String ssid;
        final long bssid;
        final String bssidPrefix;
        final int mode;
        final WifiScanFilter owner;

        WifiFilterRule(final long bssid, final String ssid, final String bssidPrefix, final int mode) {
            this.owner = WifiScanFilter.this;
            this.ssid = ssid;
            this.bssid = bssid;
            this.bssidPrefix = bssidPrefix;
            this.mode = mode;
        }
    }
}
