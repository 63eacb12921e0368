/*
 * Selects BeaconSample entries with an ordered list of rules. A sample survives only if some
 * ADD_IN rule matches it and no FILTER_OUT rule matches it. filterTop then trims the result to the
 * first n.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ScanFilter
{
    static final int MODE_FILTER_OUT = 0;
    static final int MODE_ADD_IN = 1;
    List<FilterRule> rules = new ArrayList<FilterRule>();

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

    List<BeaconSample> filter(final List<BeaconSample> list) {
        return this.applyRules(list);
    }

    /**
     * With fewer than n survivors all are returned; otherwise subList gives a view backed by the
     * filtered list, not a separate copy.
     */
    List<BeaconSample> filterTop(final List<BeaconSample> list, final int n) {
        final List<BeaconSample> filtered = this.applyRules(list);
        if (filtered.size() < n) {
            return filtered;
        }
        return filtered.subList(0, n);
    }

    // Keeps samples matched by an ADD_IN rule, then drops those matched by a FILTER_OUT rule.
    List<BeaconSample> applyRules(final List<BeaconSample> list) {
        final ArrayList<BeaconSample> kept = new ArrayList<BeaconSample>();
        for (final BeaconSample beaconSample : list) {
            final Iterator<FilterRule> ruleIterator = this.rules.iterator();
            while (ruleIterator.hasNext()) {
                final FilterRule filterRule = ruleIterator.next();
                // A rule matches when its bssid is 0 or equals the beacon id, and its macPrefix is
                // null or equals the first 8 characters of the MAC, such as "AA:BB:CC". With no
                // ADD_IN rule at all, every sample is dropped.
                if (filterRule.mode != MODE_ADD_IN || (filterRule.bssid != 0L && filterRule.bssid != beaconSample.beacon.id) || (filterRule.macPrefix != null && !beaconSample.beacon.mac.substring(0, 8).equals(filterRule.macPrefix))) {
                    continue;
                }
                kept.add(beaconSample);
                break;
            }
        }
        // Iterates a copy because kept is modified inside the loop. remove drops the first equal
        // element.
        for (final BeaconSample beaconSample : new ArrayList<BeaconSample>(kept)) {
            final Iterator<FilterRule> ruleIterator = this.rules.iterator();
            while (ruleIterator.hasNext()) {
                final FilterRule filterRule = ruleIterator.next();
                if (filterRule.mode != MODE_FILTER_OUT || (filterRule.bssid != 0L && filterRule.bssid != beaconSample.beacon.id) || (filterRule.macPrefix != null && !beaconSample.beacon.mac.substring(0, 8).equals(filterRule.macPrefix))) {
                    continue;
                }
                kept.remove(beaconSample);
                break;
            }
        }
        return kept;
    }

    /**
     * The arguments are bssid, MAC prefix and mode (MODE_FILTER_OUT or MODE_ADD_IN), in that
     * order.
     */
    ScanFilter addRule(final long bssid, final String macPrefix, final int mode) {
        // Rules are checked in the order added, and returning this lets calls chain; addRule(0L,
        // null, MODE_ADD_IN) admits every sample.
        this.rules.add(new FilterRule(bssid, macPrefix, mode));
        return this;
    }

    /**
     * bssid 0 and a null macPrefix act as wildcards in applyRules, and owner points to the filter
     * that created the rule.
     */
    class FilterRule
    {
        final long bssid;
        final String macPrefix;
        final int mode;
        final ScanFilter owner;

        FilterRule(final long bssid, final String macPrefix, final int mode) {
            this.owner = ScanFilter.this;
            this.bssid = bssid;
            this.macPrefix = macPrefix;
            this.mode = mode;
        }
    }
}
