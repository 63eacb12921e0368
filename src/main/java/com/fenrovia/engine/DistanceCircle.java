package com.fenrovia.engine;

/**
 * Apollonius circle of the points whose distance to beacon 2 is sqrt(ratio) times their distance
 * to beacon 1.
 */
class DistanceCircle
{
	double centerX;
	double centerY;
	double radius;
	double rssiDelta;
	double[] rssiPair;
	double distance;
	double ratio;
	float pathLossExponent;
	final WifiPositioner owner;

	DistanceCircle(WifiPositioner owner, double x1, double y1, double x2, double y2, 
			double rssi1, double rssi2)
	{
		// Circle of the points whose distances to the two beacons have the ratio
		// implied by the difference of their RSSI values.
		this.owner = owner;
		rssiPair = new double[2];
		pathLossExponent = 0.5f;
		rssiPair[0] = rssi1;
		rssiPair[1] = rssi2;
		rssiDelta = rssi1 - rssi2;
		// With exponent 0.5 the divisor is 5. Example: RSSI -60 and -70 give ratio 10^(10/5) =
		// 100, so the point is 10 times closer to beacon 1.
		double normal = 10 * pathLossExponent;
		
		
		// Compute the standard geometric distance
		distance = Math.sqrt(Math.pow((x1- x2), 2.) + Math.pow((y1 - y2), 2.));
		
		// Ratio derived from the RSSI difference of the two signals
		ratio = Math.pow(10.0, (rssiDelta) / normal);
		// Equal RSSI would make the circle the bisector line and divide by zero below; a ratio
		// just off 1 gives a very large circle that follows that line.
		if(ratio == 1.0){
			ratio = 1.0001;
		}
		
		// Center of the circle, on the line through both beacons
		this.centerX = (x2 - ratio * x1) / (1 - ratio);
		this.centerY = (y2 - ratio * y1) / (1 - ratio);
		this.radius =  Math.abs((Math.sqrt(ratio)/(1 - ratio)) * distance);
	}
	
	/**
	 * Compute how far an (x, y) point lies from the perimeter of this circle.
	 * 
	 * @param x Double x coordinate
	 * @param y Double y coordinate
	 * @return The distance of (x, y) from the perimeter of this circle
	 */
	double residual(double x, double y)
	{
		return Math.abs(Math.sqrt((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY)) - radius);
	}
}
