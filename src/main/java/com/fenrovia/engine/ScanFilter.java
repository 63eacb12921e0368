package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Rule-based selection of beacon samples. With no ADD_IN rule at all, every result is empty.
 */
class ScanFilter
{
    static final int MODE_FILTER_OUT = 0;
    static final int MODE_ADD_IN = 1;
    List<FilterRule> rules = new ArrayList<FilterRule>();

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
     * Returns a new list; the input list is not modified.
     */
    List<BeaconSample> filter(final List<BeaconSample> list) {
        return this.applyRules(list);
    }

    List<BeaconSample> filterTop(final List<BeaconSample> list, final int n) {
        final List<BeaconSample> applyRules = this.applyRules(list);
        if (applyRules.size() < n) {
            return applyRules;
        }
        return applyRules.subList(0, n);
    }

    // Keeps samples matched by an ADD_IN rule, then drops those matched by a FILTER_OUT rule.
    List<BeaconSample> applyRules(final List<BeaconSample> list) {
        final ArrayList<BeaconSample> list2 = new ArrayList<BeaconSample>();
        for (final BeaconSample beaconSample : list) {
            final Iterator<FilterRule> iterator2 = this.rules.iterator();
            while (iterator2.hasNext()) {
                final FilterRule filterRule = iterator2.next();
                if (filterRule.mode != MODE_ADD_IN || (filterRule.bssid != 0L && filterRule.bssid != beaconSample.beacon.id) || (filterRule.ssid != null && !beaconSample.beacon.mac.substring(0, 8).equals(filterRule.ssid))) {
                    continue;
                }
                list2.add(beaconSample);
                break;
            }
        }
        // Iterates a copy because list2 is modified inside the loop. remove drops the first equal
        // element.
        for (final BeaconSample beaconSample2 : new ArrayList<BeaconSample>(list2)) {
            final Iterator<FilterRule> iterator4 = this.rules.iterator();
            while (iterator4.hasNext()) {
                final FilterRule filterRule2 = iterator4.next();
                if (filterRule2.mode != MODE_FILTER_OUT || (filterRule2.bssid != 0L && filterRule2.bssid != beaconSample2.beacon.id) || (filterRule2.ssid != null && !beaconSample2.beacon.mac.substring(0, 8).equals(filterRule2.ssid))) {
                    continue;
                }
                list2.remove(beaconSample2);
                break;
            }
        }
        return list2;
    }

    /**
     * The arguments are bssid, ssid prefix and mode (MODE_FILTER_OUT or MODE_ADD_IN), in that
     * order.
     */
    ScanFilter addRule(final long n, final String s, final int n2) {
        this.rules.add(new FilterRule(n, s, n2));
        return this;
    }

    class FilterRule
    {
        final long bssid;
        final String ssid;
        final int mode;
        final ScanFilter owner;

        FilterRule(final long bssid, final String ssid, final int mode) {
            this.owner = ScanFilter.this;
            this.bssid = bssid;
            this.ssid = ssid;
            this.mode = mode;
        }
    }
}
