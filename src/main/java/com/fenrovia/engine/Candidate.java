/*
 * Holds one fixed estimated point with its spread and weight, along with the locator that produced
 * it and the two beacon signals it was built from.
 */
package com.fenrovia.engine;

class Candidate {

	final double pointX, pointY;
	/**
	 * DistanceComparator sorts ascending by spread, and ScoreComparator sorts descending by
	 * weight.
	 */
	final double spread, weight;
	final FingerprintLocator owner;
	final ApSignal firstBeacon, secondBeacon;

	Candidate(final FingerprintLocator owner, final ApSignal firstBeacon,
			  final ApSignal secondBeacon, final double pointX, final double pointY,
			  final double spread, final double weight) {
		this.owner = owner;
		this.pointX = pointX;
		this.pointY = pointY;
		this.spread = spread;
		this.weight = weight;
		this.firstBeacon = firstBeacon;
		this.secondBeacon = secondBeacon;
	}
}
