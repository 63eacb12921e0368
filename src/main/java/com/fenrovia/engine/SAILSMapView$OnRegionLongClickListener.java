package com.fenrovia.engine;

import java.util.List;

/**
 * Unfiltered by region type and sorted. It is never empty when called.
 */
public interface SAILSMapView$OnRegionLongClickListener {
    void onLongClick(List<LocationRegion> region);
}
