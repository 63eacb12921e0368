/*
 * Orders Candidate objects so that the highest weight comes first, the opposite direction to
 * spread ordering.
 */
package com.fenrovia.engine;

import java.util.Comparator;

class ScoreComparator implements Comparator<Object> {

	final FingerprintLocator estimator;

	ScoreComparator(final FingerprintLocator estimator) {
		this.estimator = estimator;
	}

	/**
	 * Both arguments must be Candidate instances. For example, weights 0.9 and 0.3 return -1,
	 * putting 0.9 ahead.
	 */
	@Override
	public int compare(Object o1, Object o2) {
		// Orders by descending weight; equal weights compare as 0.
		if (((Candidate) o1).weight > ((Candidate) o2).weight)
			return -1;
		return ((Candidate) o1).weight < ((Candidate) o2).weight ? 1 : 0;
	}
}
