package com.fenrovia.engine;

import java.util.List;

/**
 * The list is sorted by LevelComparator and is never empty when this is called.
 */
public interface SAILSMapView$OnRegionClickListener {
    void onClick(List<LocationRegion> region);
}
