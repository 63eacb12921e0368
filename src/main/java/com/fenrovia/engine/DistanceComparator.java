/*
 * Orders Candidate objects so that the smallest spread comes first.
 */
package com.fenrovia.engine;

import java.util.Comparator;

class DistanceComparator implements Comparator<Object> {

	final FingerprintLocator estimator;

	DistanceComparator(final FingerprintLocator estimator) {
		this.estimator = estimator;
	}

	/**
	 * Both arguments must be Candidate instances, or the casts throw ClassCastException. For
	 * example, spreads 0.5 and 2.0 return -1.
	 */
	@Override
	public int compare(Object o1, Object o2) {
		// Orders by ascending spread; equal spreads compare as 0.
		if (((Candidate) o1).spread < ((Candidate) o2).spread) {
			return -1;
		}
		return ((Candidate) o1).spread > ((Candidate) o2).spread ? 1 : 0;
	}
}
