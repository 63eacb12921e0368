/*
 * Orders floor candidates by matchCount, highest first. Equal counts fall back to score, highest
 * first, compared after multiplying by 100 and truncating, so 0.456 and 0.459 tie.
 */
package com.fenrovia.engine;

import java.util.Comparator;

class CountThenScoreComparator implements Comparator {
    private CountThenScoreComparator() {}

    public int compareCountThenScore(FloorCandidate d1, FloorCandidate d2) {
        if (d1.matchCount > d2.matchCount)
            return -1;
        else if (d1.matchCount < d2.matchCount)
            return 1;
        else {
            return (int) (d2.score * 100) - (int) (d1.score * 100);
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareCountThenScore((FloorCandidate) o1, (FloorCandidate) o2);
    }
}
