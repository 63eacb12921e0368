/*
 * Narrows an Android Wi-Fi scan with ordered rules and then sorts it strongest first. A result
 * survives only if some ADD_IN rule matches it and no FILTER_OUT rule matches it. A rule matches
 * when each of its set criteria holds: equal SSID, bssid equal to the packed BSSID, or bssidPrefix
 * equal to the first 8 BSSID characters. filterTop keeps at most the n strongest.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class WifiScanFilter
{
    static final int MODE_FILTER_OUT = 0;
    static final int MODE_ADD_IN = 1;
    List<WifiFilterRule> rules = new ArrayList<WifiFilterRule>();
    // Strongest signal first.
    Comparator<ScanResult> levelOrder = new Comparator<ScanResult>() {
        public int compareByLevel(final ScanResult scanResult, final ScanResult scanResult2) {
            // For levels -40 and -70, comparing the -40 result with the -70 one returns -70 -
            // (-40) = -30, so -40 sorts first.
            return scanResult2.level - scanResult.level;
        }

        @Override
        public int compare(final ScanResult o, final ScanResult o2) {
            return this.compareByLevel(o, o2);
        }
    };

    static String modeName(final int mode) {
        switch (mode) {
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
     * The sort applies to the new list from applyRules, so the caller's list keeps its order.
     */
    List<ScanResult> filterByLevel(final List<ScanResult> list) {
        final List<ScanResult> filtered = this.applyRules(list);
        Collections.sort(filtered, this.levelOrder);
        return filtered;
    }

    List<ScanResult> filterTop(final List<ScanResult> list, final int n) {
        final List<ScanResult> filtered = this.applyRules(list);
        Collections.sort(filtered, this.levelOrder);
        if (filtered.size() < n) {
            return filtered;
        }
        // With fewer than n results all are returned; otherwise subList gives a view backed by the
        // sorted list.
        return filtered.subList(0, n);
    }

    // Keeps results matched by an ADD_IN rule, then drops those matched by a FILTER_OUT rule.
    List<ScanResult> applyRules(final List<ScanResult> list) {
        final ArrayList<ScanResult> kept = new ArrayList<ScanResult>();
        for (final ScanResult scanResult : list) {
            for (final WifiFilterRule wifiFilterRule : this.rules) {
                // A null ssid, a bssid of 0 and a null bssidPrefix each match any result. A set
                // bssid makes bssidToLong run on the scan's BSSID, which throws when that string
                // is shorter than 17 characters.
                if (wifiFilterRule.mode != MODE_ADD_IN || ((wifiFilterRule.ssid != null && !scanResult.SSID.equals(wifiFilterRule.ssid)) || (wifiFilterRule.bssid != 0L && wifiFilterRule.bssid != ApKey.bssidToLong(scanResult.BSSID)) || (wifiFilterRule.bssidPrefix != null && !scanResult.BSSID.substring(0, 8).equals(wifiFilterRule.bssidPrefix)))) {
                    continue;
                }
                kept.add(scanResult);
                break;
            }
        }
        // Iterates a copy because kept is modified inside the loop.
        for (final ScanResult scanResult : new ArrayList<ScanResult>(kept)) {
            for (final WifiFilterRule wifiFilterRule : this.rules) {
                if (wifiFilterRule.mode != MODE_FILTER_OUT || ((wifiFilterRule.ssid != null && !scanResult.SSID.equals(wifiFilterRule.ssid)) || (wifiFilterRule.bssid != 0L && wifiFilterRule.bssid != ApKey.bssidToLong(scanResult.BSSID)) || (wifiFilterRule.bssidPrefix != null && !scanResult.BSSID.substring(0, 8).equals(wifiFilterRule.bssidPrefix)))) {
                    continue;
                }
                // remove drops the first element equal to this result.
                kept.remove(scanResult);
                break;
            }
        }
        return kept;
    }

    /**
     * Rules are checked in the order added, and returning this lets calls chain; addRule(0L, null,
     * null, MODE_ADD_IN) admits every result.
     */
    WifiScanFilter addRule(final long bssid, final String ssid, final String bssidPrefix, final int mode) {
        this.rules.add(new WifiFilterRule(bssid, ssid, bssidPrefix, mode));
        return this;
    }

    /**
     * owner points to the filter that created the rule.
     */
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
