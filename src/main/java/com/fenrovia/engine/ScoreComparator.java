package com.fenrovia.engine;

import java.util.Comparator;

class ScoreComparator implements Comparator<Object> {

	final LocationEstimator2 estimator;

	ScoreComparator(final LocationEstimator2 estimator) {
		this.estimator = estimator;
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Orders by descending weight. It never returns 0, so ties are never equal.
		if (((Candidate) o1).weight > ((Candidate) o2).weight)
			return -1;
		return 1;
	}
}
