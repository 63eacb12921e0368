package com.fenrovia.engine;

import java.util.Comparator;

// Orders regions by route length, counting each floor change as 15; regions without a length (-1) go last.
class SAILS$1 implements Comparator {
    final SAILS this$0;

    SAILS$1(SAILS sails) {
        this.this$0 = sails;
    }

    /**
     * Score is updatedLength plus 15 per floor change; for example, 100 with one change scores 115
     * and sorts after 110 with no change.
     */
    public int compareRegions(LocationRegion first, LocationRegion second) {
        // first is checked before second, so when both regions are -1 this returns 1.
        if(first.updatedLength == -1.0D) {
            return 1;
        } else if(second.updatedLength == -1.0D) {
            return -1;
        } else if((first.updatedLength + (double)(first.changeFloorCount * 15) != second.updatedLength + (double)(second.changeFloorCount * 15))) {
            return first.updatedLength + (double)(first.changeFloorCount * 15) > second.updatedLength + (double)(second.changeFloorCount * 15)?1:-1;
        } else {
            return 0;
        }
    }

    @Override
    public int compare(Object first, Object second) {
        return this.compareRegions((LocationRegion)first, (LocationRegion)second);
    }
}
