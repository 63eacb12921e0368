/*
 * Holds one access point's fixed data: its MAC text, position, gain and type, where the type sets
 * the channel count (7 for TYPE_TWO, otherwise 1).
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

class ApBeacon {
	final long macSuffix;
	final String mac;
	final double lat;
	final double lon;
	final double alt;
	final float gain;
	final int type;
	final byte channels;
	
	static final int TYPE_ONE = 1;
	static final int TYPE_TWO = 2;
	
	final static String[] MODEL_NAMES = {"MN-S01", "MN-P01"};
	List<LocationRegion> regions = new ArrayList<LocationRegion>();
	
	ApBeacon(int APtype, double longitude, double latitude, String MAC, float APgain, float altitude) {
		
		// Reads single hex digits at indices 9-10, 12-13 and 15-16 and joins them into a 24-bit
		// number, so the string needs at least 17 characters with hex digits there; a 17-character
		// colon-separated MAC ending "01:02:03" gives 0x010203 = 66051.
		macSuffix = Byte.parseByte(MAC.substring(16, 17),16) +
				Byte.parseByte(MAC.substring(15, 16),16)*16 +
				Byte.parseByte(MAC.substring(13, 14),16)*256 +
				Byte.parseByte(MAC.substring(12, 13),16)*4096 +
				Byte.parseByte(MAC.substring(10, 11),16)*65536 +
				Byte.parseByte(MAC.substring(9, 10),16)*1048576;

		mac = MAC;
		type = APtype;
		
		if (type == TYPE_ONE)
			channels = 1;
		else if (type == TYPE_TWO)
			channels = 7;
		else channels = 1; // default mode
		
		lon = longitude;
		lat = latitude;
		alt = altitude;
		gain = APgain;
	}
}
