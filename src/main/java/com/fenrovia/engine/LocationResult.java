/*
 * Mutable record of one location fix: coordinates, region, beacons used, estimator, heading,
 * accuracy, flags and a mode. Every field starts at zero, false or null.
 */
package com.fenrovia.engine;

import java.util.List;

class LocationResult {
	double lat = 0, lon = 0;
	LocationRegion region = null;
	List<ApSignal> beacons = null;
	LocationEstimator node = null;
	double heading = 0;
	double accuracy = 0;

	boolean usable = false;
	boolean fused = false;
	int mode = 0;


	/**
	 * State constants take the values 0 to 3.
	 */
	static final int STATE_IDLE = 0;

	static final int STATE_SEARCHING = 1;

	static final int STATE_TRACKING = 2;

	static final int STATE_HOLD = 3;
	/**
	 * Failure codes run from -1 to -8, so they never overlap the non-negative state constants.
	 */
	static final int CODE_LOST = -1;
	static final int CODE_FAILED = -2;

	static final int CODE_TIMEOUT = -3;
	static final int CODE_REJECTED = -4;

	static final int CODE_OVERFLOW = -5;



	static final int CODE_INVALID = -6;
	static final int CODE_UNSTABLE = -7;
	
	static final int CODE_UNKNOWN = -8;	
}
