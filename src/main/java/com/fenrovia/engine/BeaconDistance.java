/*
 * Pairs a reference beacon with a signal strength so that loadBeacons can sort samples strongest
 * first; compareTo orders by descending rssi and returns 0 on equal values.
 */
package com.fenrovia.engine;

class BeaconDistance implements Comparable {
	
	final Beacon beacon;
	final double rssi;
	final LocationEstimator owner; // estimator that created this entry
		
	BeaconDistance(LocationEstimator owner, Beacon beacon, double rssi) {
		this.owner = owner;
		this.beacon = beacon;
		this.rssi = rssi;
	}
	
	// sort from highest rssi to lowest
	public int compareRssi(BeaconDistance distance) {
		if(this.rssi > distance.rssi) return -1;
		else if(this.rssi == distance.rssi) return 0;
		else return 1;
	}
	public int compareTo(Object object) {
		return compareRssi((BeaconDistance) object);
	}	
}
