package com.fenrovia.engine;

import java.util.Comparator;

class DistanceComparator implements Comparator<Object> {

	final LocationEstimator2 estimator;

	DistanceComparator(final LocationEstimator2 estimator) {
		this.estimator = estimator;
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Orders by ascending spread. It never returns 0, so ties are never treated as equal.
		if (((Candidate) o1).spread < ((Candidate) o2).spread) {
			return -1;
		}
		return 1;
	}
}
