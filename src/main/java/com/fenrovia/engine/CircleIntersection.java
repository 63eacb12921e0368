/*
 * Stores the one or two points where two ratio circles cross, converting the pixel coordinates it
 * is given into longitude and latitude at zoom 22, and keeps both circles.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

class CircleIntersection
{
	double lon1;
	double lat1;
	double lon2;
	double lat2;
	byte type;
	DistanceCircle circle1;
	DistanceCircle circle2;
	final WifiPositioner owner;

	CircleIntersection(WifiPositioner owner, double lon1, double lat1, double lon2, double lat2, 
			DistanceCircle circle1, DistanceCircle circle2)
	{
		this.owner = owner;
		// Set by the caller: 1 for a single touching point, 2 for two points
		this.type = 0;
		// Both pairs are converted even for a single touching point; that case passes zeros as its
		// second pair.
		this.lon1 = MercatorProjection.pixelXToLongitude(lon1, 22.0F);
		this.lat1 = MercatorProjection.pixelYToLatitude(lat1, 22.0F);
		this.lon2 = MercatorProjection.pixelXToLongitude(lon2, 22.0F);
		this.lat2 = MercatorProjection.pixelYToLatitude(lat2, 22.0F);
		this.circle1 = circle1;
		this.circle2 = circle2;
	}
}
