/*
 * Orders floor candidates by score, highest first, and exact score ties by matchCount, highest
 * first; locateAdvanced sorts with it so the best candidate comes first.
 */
package com.fenrovia.engine;

import java.util.Comparator;

class ScoreThenCountComparator implements Comparator {
    public int compareScoreThenCount(FloorCandidate d1, FloorCandidate d2) {
        if (d1.score > d2.score)
            return -1;
        else if (d1.score == d2.score)
            return d2.matchCount - d1.matchCount;
        else {
            return 1;
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareScoreThenCount((FloorCandidate) o1, (FloorCandidate) o2);
    }
}
