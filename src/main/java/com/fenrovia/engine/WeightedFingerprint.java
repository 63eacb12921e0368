/*
 * Pairs an access point key with the average signal strength mergeFrom computed for it across
 * several estimators. compareTo orders entries by descending average, returning 0 on ties, so
 * Collections.sort puts the strongest key first.
 */
package com.fenrovia.engine;

class WeightedFingerprint implements Comparable {
	
	final ApKey fingerprint;
	final double averageRssi;
	final LocationEstimator owner; // estimator that created this entry
	
	WeightedFingerprint(LocationEstimator owner, ApKey fingerprint, double averageRssi) {
		this.owner = owner;
		this.fingerprint = fingerprint;
		this.averageRssi = averageRssi;
	}
	
	// sort from highest average rssi to lowest
	public int compareRssi(WeightedFingerprint weightedFingerprint) {
		if(this.averageRssi > weightedFingerprint.averageRssi) return -1;
		else if(this.averageRssi == weightedFingerprint.averageRssi) return 0;
		else return 1;
	}
	public int compareTo(Object object) {
		return compareRssi((WeightedFingerprint) object);
	}	
}
