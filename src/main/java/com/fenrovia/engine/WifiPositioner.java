/*
 * Turns WiFi scans into a position for the manager's position filter. buildGroups averages levels
 * over several scans for beacons found in the floor map and groups the samples by floor.
 * selectBestGroup stores the chosen group's index in bestIndex, which estimatePosition then reads,
 * so it must run first on the same list. estimatePosition builds ratio circles from the first four
 * samples of that group and steps with gradientStep toward the point nearest them. It writes
 * longitude to mgr.lastY and latitude to mgr.lastZ before fusing them.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Comparator;

class WifiPositioner
{
	/* Estimates a position from WiFi scan results by fitting a point to the
	 * circles built from pairs of the strongest beacons of the best group.
	 */
	SAILSLocationManager mgr;
	List<BeaconSample> readings = new ArrayList<BeaconSample>();
	List<List<BeaconSample>> groups = new ArrayList<List<BeaconSample>>();
	/**
	 * Set by selectBestGroup; estimatePosition uses it unchecked, so it must be a valid index into
	 * the list passed there.
	 */
	int bestIndex;
	FloorMapData bestLocation;
	/**
	 * Appended to by intersectCircles and not cleared by any method here.
	 */
	List<CircleIntersection> intersections = new ArrayList<CircleIntersection>();
	List<double[]> candidates = new ArrayList<double[]>();
	/**
	 * Each inner list gives four positions in the best group to use as beacons 1 to 4; only {0, 1,
	 * 2, 3} is built.
	 */
	List<List<Integer>> cornerIndices = createCornerIndices();
	List<DistanceCircle> circles = new ArrayList<DistanceCircle>();
	boolean strongSignal = false;
	public boolean initialized = false;
	/**
	 * Fusion weight for the current fix: 5 by default, 25 when the fix moved soon after a step.
	 */
	int weight;
	double prevLongitude;
	double prevLatitude;
	/**
	 * False until the first successful fix, which seeds the filter with setPosition instead of
	 * fusing.
	 */
	boolean started = false;
	long lastTime;
	
	WifiPositioner(SAILSLocationManager manager)
	{
		mgr = manager;
	}
	
	/**
	 * Picks the group with the highest mean smoothed value; the test is strict, so the earlier
	 * group wins ties. Example: means of -72 and -65 choose index 1. A group whose first sample is
	 * above -40 wins at once: its beacon's coordinates go into mgr.lastY and mgr.lastZ, are fused
	 * with weight 1.0, and later groups are not examined. Empty groups are skipped; if all are
	 * empty, bestIndex and bestLocation keep their earlier values.
	 */
	FloorMapData selectBestGroup(List<List<BeaconSample>> samples)
	{
		strongSignal = false;
		if (samples.size() == 0)
		{
			return null;
		}
		double maxValue = -Double.MAX_VALUE;
		double total;
		for (int i = 0; i < samples.size(); i++)
		{
			total = 0;
			if (samples.get(i).size() > 0)
			{
				if(samples.get(i).get(0).getSmoothedValue() > -40.)
				{
					strongSignal = true;
					bestIndex = i;
					bestLocation = samples.get(i).get(0).beacon.floor;
					mgr.lastY = samples.get(i).get(0).beacon.longitude;
					mgr.lastZ = samples.get(i).get(0).beacon.latitude;
					mgr.positionFilter.fuseMeasurement(System.currentTimeMillis(), mgr.lastZ, mgr.lastY, 1.0);
					break;
				}
				for (BeaconSample sample : samples.get(i))
				{
					total = total + sample.getSmoothedValue();
				}
				total = total / samples.get(i).size();
				if (total > maxValue)
				{
					maxValue = total;
					bestIndex = i;
					bestLocation = samples.get(i).get(0).beacon.floor;
				}
			}
		}
		return bestLocation;
	}
	
	/**
	 * Only one set is built, so estimatePosition uses just the four leading samples of the best
	 * group.
	 */
	private static List<List<Integer>> createCornerIndices()
	{
		List<List<Integer>> list = new ArrayList<List<Integer>>();
		List<Integer> item;
		item = new ArrayList<Integer>();
		item.add(0);
		item.add(1);
		item.add(2);
		item.add(3);
		list.add(item);
		return list;
	}
	
	/**
	 * Requires the bestIndex group to have at least four samples; otherwise no set runs and it
	 * returns false. Both filter calls take latitude before longitude.
	 */
	boolean estimatePosition(List<List<BeaconSample>> samples)
	{
		/**
		 * For each set of four beacons, build a circle for each pair,
		 * 1:2, 2:3, 3:4, 4:1, 1:3, 2:4
		 * 
		 *   and run a gradient descent from their centroid toward the point
		 *   that lies closest to all circles.
		 */
		boolean rval = false;
		double longitude = 0;
		double latitude = 0;
		double longitude0 = 0;
		double latitude0 = 0;
		circles.clear();
		// Reset on each call, so weight 25 applies only to the fix that set it.
		weight = 5;
		if (samples.size() == 0)
		{
			return rval;
		}
		
		int goodTriPos = 0;
		double x1 = 0, y1 = 0, x2 = 0, y2 = 0, x3 = 0, y3 = 0, x4 = 0, y4 = 0;
		double r1 = 0, r2 = 0, r3 = 0, r4 = 0;
		
		for (List<Integer> indices : cornerIndices)
		{
			if (samples.get(bestIndex).size() >= indices.size() && 
					samples.get(bestIndex).size() >= indices.get(3) + 1)
			{
				boolean goodPair = false;
				x1 = samples.get(bestIndex).get(indices.get(0)).pixelX;
				y1 = samples.get(bestIndex).get(indices.get(0)).pixelY;
				x2 = samples.get(bestIndex).get(indices.get(1)).pixelX;
				y2 = samples.get(bestIndex).get(indices.get(1)).pixelY;
				x3 = samples.get(bestIndex).get(indices.get(2)).pixelX;
				y3 = samples.get(bestIndex).get(indices.get(2)).pixelY;
				x4 = samples.get(bestIndex).get(indices.get(3)).pixelX;
				y4 = samples.get(bestIndex).get(indices.get(3)).pixelY;
				r1 = samples.get(bestIndex).get(indices.get(0)).getSmoothedValue();
				r2 = samples.get(bestIndex).get(indices.get(1)).getSmoothedValue();
				r3 = samples.get(bestIndex).get(indices.get(2)).getSmoothedValue();
				r4 = samples.get(bestIndex).get(indices.get(3)).getSmoothedValue();
				DistanceCircle c1 = new DistanceCircle(this, x1, y1, x2, y2, r1, r2);
				DistanceCircle c2 = new DistanceCircle(this, x2, y2, x3, y3, r2, r3);
				DistanceCircle c3 = new DistanceCircle(this, x3, y3, x4, y4, r3, r4);
				DistanceCircle c4 = new DistanceCircle(this, x4, y4, x1, y1, r4, r1);
				DistanceCircle c5 = new DistanceCircle(this, x1, y1, x3, y3, r1, r3);
				DistanceCircle c6 = new DistanceCircle(this, x2, y2, x4, y4, r2, r4);
				// The descent starts at the centroid of the four beacons' pixel positions.
				double xInit = (x1 + x2 + x3 + x4) / 4.;
				double yInit = (y1 + y2 + y3 + y4) / 4.;
				circles.add(c1);
				circles.add(c2);
				circles.add(c3);
				circles.add(c4);
				circles.add(c5);
				circles.add(c6);
				double xPrev = xInit;
				double yPrev = yInit;
				double xNew = 0;
				double yNew = 0;
				double[] vals;
				double dXp, dXn, dYp, dYn;
				int it = 0;
				do
				{
					vals = gradientStep(xPrev, yPrev, circles);
					dXp = vals[2];
					dXn = vals[3];
					dYp = vals[4];
					dYn = vals[5];
					// Stops when the forward and backward slopes differ in sign on both axes (a
					// minimum is bracketed), when all four slopes are under 0.02 per pixel, or
					// after 500 iterations. The point is only accepted if it projects to a valid
					// longitude and latitude; past 500 iterations without one, this set is given up.
					if ((dXp * dXn <= 0. && dYp * dYn <= 0.) || 
						 (Math.abs(dXp) < .02 && Math.abs(dXn) < .02 && Math.abs(dYp) < .02 && Math.abs(dYn) < .02)
						 || it > 500)
					{
						// Converted at zoom 22, so the beacons' pixelX and pixelY must be at that
						// scale.
						longitude0 = MercatorProjection.pixelXToLongitude(xPrev, 22.0F);
						latitude0 = MercatorProjection.pixelYToLatitude(yPrev, 22.0F);
						if (Math.abs(longitude0) < 180. && Math.abs(latitude0) < 90.)
						{
							longitude += longitude0;
							latitude += latitude0;
							rval = true;
							goodPair = true;
							break;
						}
						else if (it > 500)
						{
							break;
						}
					}
					// No stop condition met: move to the proposed point and step again.
					xNew = vals[0];
					yNew = vals[1];
					xPrev = xNew;
					yPrev = yNew;
					it++;
				}
				while(true);
				if(goodPair)
				{
					goodTriPos++;
				}
			}
		}		
		
		// Average over the index sets that converged; with none, there is no position.
		if (goodTriPos == 0)
		{
			return rval;
		}
		mgr.lastY = longitude / goodTriPos;
		mgr.lastZ = latitude / goodTriPos;
		
		// On the first fix the previous position equals the new one, so no bearing is computed.
		if (!started)
		{
			prevLongitude = mgr.lastY;
			prevLatitude = mgr.lastZ;
		}
		// Both coordinates must change; a move along one axis alone leaves prevLongitude and
		// prevLatitude as they were.
		if(prevLongitude != mgr.lastY && prevLatitude != mgr.lastZ)
		{
			// A step recorded by triPositioner under 1500 ms ago makes the movement direction the
			// desired heading and raises this fix's weight.
			if(System.currentTimeMillis() - mgr.triPositioner.lastStepMillis < 1500)
			{
				mgr.orientationTracker.desiredAngle = SAILSLocationManager.bearing(prevLongitude, prevLatitude, mgr.lastY, mgr.lastZ);
				weight = 25;
			}
			prevLongitude = mgr.lastY;
			prevLatitude = mgr.lastZ;
		}
		
		if (!started)
		{
		    mgr.positionFilter.setPosition(mgr.lastZ, mgr.lastY);
		    started = true;
		}
		else
		{
		    mgr.positionFilter.fuseMeasurement(System.currentTimeMillis(), mgr.lastZ, mgr.lastY, weight);
		}
		return rval;
	}
	
	/**
	 * Takes one step on the weighted root-mean-square distance of the point from the circle
	 * perimeters, using one-pixel finite differences. Returns {xNew, yNew, forward x slope,
	 * backward x slope, forward y slope, backward y slope}. An axis moves only when its two slopes
	 * share a sign, by the forward slope over 30 times the slope change, a thirtieth of a Newton
	 * step. Example: x slopes 0.4 and 0.2 give 0.4 / 6 ≈ 0.067 pixel subtracted from x.
	 */
	private double[] gradientStep(double xPrev, double yPrev, List<DistanceCircle> circles)
	{
		/**
		 * xPrev: x value from the previous step
		 * yPrev: y value from the previous step
		 * circles: a list of circle objects
		 */
		double xNew;
		double yNew;
		double derX1;
		double derX2;
		double derY1;
		double derY2;
		double xResSum = 0.;
		double iXResSum = 0.;
		double iiXResSum = 0.;
		double yResSum = 0.;
		double iYResSum = 0.;
		int combs = 0;
		for (DistanceCircle c : circles)
		{
			// Weight is the product of one factor per RSSI in the pair, larger for stronger
			// signals; a value outside -90 to 0 leaves it unchanged. Example: -65 and -45 give 6 *
			// 32 = 192.
			int localCombs = 1;
			for (int i = 0; i < c.rssiPair.length; i++)
			{
				if(c.rssiPair[i] >= -90 && c.rssiPair[i] <= -80)
				{
					localCombs *= 1;
				}
				else if(c.rssiPair[i] > -80 && c.rssiPair[i] <= -70)
				{
					localCombs *= 3;
				}
				else if(c.rssiPair[i] > -70 && c.rssiPair[i] <= -60)
				{
					localCombs *= 6;
				}
				else if(c.rssiPair[i] > -60 && c.rssiPair[i] <= -50)
				{
					localCombs *= 13;
				}
				else if(c.rssiPair[i] > -50 && c.rssiPair[i] <= -40)
				{
					localCombs *= 32;
				}
				else if(c.rssiPair[i] > -40 && c.rssiPair[i] <= -30)
				{
					localCombs *= 81;
				}
				else if(c.rssiPair[i] > -30 && c.rssiPair[i] <= -20)
				{
					localCombs *= 190;
				}
				else if(c.rssiPair[i] > -20 && c.rssiPair[i] <= -10)
				{
					localCombs *= 510;
				}
				else if(c.rssiPair[i] > -10 && c.rssiPair[i] <= 0)
				{
					localCombs *= 980;
				}
			}
			xResSum += localCombs * Math.pow(c.residual(xPrev, yPrev), 2.);
			iXResSum += localCombs * Math.pow(c.residual(xPrev + 1, yPrev), 2.);
			iiXResSum += localCombs * Math.pow(c.residual(xPrev - 1, yPrev), 2.);
			yResSum += localCombs * Math.pow(c.residual(xPrev, yPrev + 1), 2.);
			iYResSum += localCombs * Math.pow(c.residual(xPrev, yPrev - 1), 2.);
			combs += localCombs;
		}
		// Every weight is at least 1, so combs is at least the number of circles and the division
		// is defined for a non-empty list.
		xResSum = Math.sqrt(xResSum / combs);
		iXResSum = Math.sqrt(iXResSum / combs);
		iiXResSum = Math.sqrt(iiXResSum / combs);
		yResSum = Math.sqrt(yResSum / combs);
		iYResSum = Math.sqrt(iYResSum / combs);
		// The y pair reuses xResSum, which is the value at the point itself.
		derX1 = (iXResSum - xResSum) / 1.;
		derX2 = (xResSum - iiXResSum) / 1.;
		derY1 = (yResSum - xResSum) / 1.;
		derY2 = (xResSum - iYResSum) / 1.;
		double derDerX = 30. * (derX1 - derX2) / 1.;
		double derDerY = 30. * (derY1 - derY2) / 1.;
		xNew = xPrev;
		yNew = yPrev;
		// Slopes of opposite sign or a zero bracket a minimum within a pixel, so that coordinate
		// stays; if both axes do, the point is returned unchanged.
		if (derX1 * derX2 > 0 && derY1 * derY2 > 0)
		{
			xNew = xPrev - derX1 / derDerX;
			yNew = yPrev - derY1 / derDerY;
		}
		else if (derX1 * derX2 > 0 && derY1 * derY2 <= 0)
		{
			xNew = xPrev - derX1 / derDerX;
			yNew = yPrev;
		}
		else if (derX1 * derX2 <= 0 && derY1 * derY2 > 0)
		{
			xNew = xPrev;
			yNew = yPrev - derY1 / derDerY;
		}
		return new double[]{xNew, yNew, derX1, derX2, derY1, derY2};
	}
	
	/**
	 * Direction from (x1, y1) to (x2, y2) in degrees from the positive y axis toward positive x,
	 * with the x difference scaled by the cosine of y2 read as degrees. Example: (0, 0) to (1, 0)
	 * gives 90.
	 */
	static double computeBearing(double x1, double y1, double x2, double y2)
	{
		double longitude1 = x1;
		double longitude2 = x2;
		double latitude2 = Math.toRadians(y2);
		double rad = Math.atan2((longitude2 - longitude1) * Math.cos(latitude2), (y2 - y1));
		return Math.toDegrees(rad);
	}
	
	/**
	 * Subtracting the two circle equations leaves a straight line; solving it with one circle
	 * gives a quadratic. A positive discriminant stores two points as type 2, zero stores one as
	 * type 1, and a negative one stores nothing and returns false.
	 */
	boolean intersectCircles(DistanceCircle circle1, DistanceCircle circle2)
	{
		boolean rval = false;
		double x1 = 0, x2 = 0, y1 = 0, y2 = 0;
		if (circle1.centerY != circle2.centerY)
		{
			// The line is y = m1 * x + b, substituted into the second circle to give a1 x² + b1 x
			// + c = 0.
			double m1 = (circle1.centerX - circle2.centerX) / (circle2.centerY - circle1.centerY);
			double b = (Math.pow(circle1.radius, 2) - Math.pow(circle2.radius, 2) 
					+ Math.pow(circle2.centerX, 2) - Math.pow(circle1.centerX, 2) 
					+ Math.pow(circle2.centerY, 2) - Math.pow(circle1.centerY, 2)) 
					/ (2 * (circle2.centerY - circle1.centerY));
			double a1 = 1 + Math.pow(m1, 2);
			double b1 = 2 * (m1 * b - circle2.centerX - m1 * circle2.centerY);
			double c = Math.pow(circle2.centerX, 2) + Math.pow(circle2.centerY, 2) + Math.pow(b, 2) 
					- 2 * b * circle2.centerY - Math.pow(circle2.radius, 2);
			double D = Math.pow(b1, 2) - 4 * a1 * c;
			if(D >= 0.)
			{
				x1 = (-b1 + Math.sqrt(D)) / (2 * a1);
				y1 = m1 * x1 + b;
				x2 = (-b1 - Math.sqrt(D)) / (2 * a1);
				y2 = m1 * x2 + b;
				CircleIntersection i;
				if(D > 0.)
				{
					i = new CircleIntersection(this, x1, y1, x2, y2, circle1, circle2);
					i.type = 2;
					intersections.add(i);
				}
				else 
				{
					i = new CircleIntersection(this, x1, y1, 0., 0., circle1, circle2);
					i.type = 1;
					intersections.add(i);
				}
				rval = true;
			}
		}
		else if (circle1.centerY == circle2.centerY)
		{
			// Equal centre heights make the line vertical at x, so the quadratic is in y. Example:
			// centres (0, 0) and (8, 0), radius 5 each, give x = 4, c = -9, D = 36, points (4, 3)
			// and (4, -3).
			double a1 = 1.;
			double x = -((Math.pow(circle1.centerX, 2) - Math.pow(circle2.centerX, 2) 
					- Math.pow(circle1.radius, 2) + Math.pow(circle2.radius, 2))) 
					/ (2 * circle2.centerX - 2 * circle1.centerX);
			double b1 = -2 *circle1.centerY;
			double c = Math.pow(x, 2) + Math.pow(circle1.centerX, 2) - 2 * circle1.centerX * x 
					+ Math.pow(circle1.centerY, 2) - Math.pow(circle1.radius, 2);
			double D = Math.pow(b1, 2) - 4 * a1 * c;
			if(D >= 0.)
			{
				y1 = (-b1 + Math.sqrt(D)) / (2 * a1);
				y2 = (-b1 - Math.sqrt(D)) / (2 * a1);
				CircleIntersection i;
				if(D > 0.)
				{
					i = new CircleIntersection(this, x, y1, x, y2, circle1, circle2);
					i.type = 2;
					intersections.add(i);
				}
				else
				{
					i = new CircleIntersection(this, x, y1, 0., 0., circle1, circle2);
					i.type = 1;
					intersections.add(i);
				}
				rval = true;
			}
		}
		return rval;
	}
	
	/**
	 * The first pass collects each map beacon seen in any scan once, using binary search, so
	 * wifiBeacons must be sorted by BeaconOrderComparator. The second pass averages its level over
	 * the scans that saw it and groups the samples by floor, each group ordered from largest
	 * distance value down.
	 */
	List<List<BeaconSample>> buildGroups(List<List<ScanResult>> scanResults)
	{
		final List<List<BeaconSample>> rval = new ArrayList<List<BeaconSample>>();	
		List<Beacon> matches = new ArrayList<Beacon>();
		for (List<ScanResult> scanResult : scanResults)
		{
			for (ScanResult r : scanResult)
			{
				long macAddress = ApKey.bssidToLong(r.BSSID);
				Beacon b = new Beacon();
				b.wifiId = macAddress;
				int index = Collections.binarySearch(mgr.initialFloorMap.wifiBeacons, b, new BeaconOrderComparator());
				if(index >= 0)
				{
					boolean found = false;
					for(Beacon beacon : matches)
					{
						// Duplicates are matched on both MAC and SSID, while the map lookup key
						// above carries only the MAC.
						if(beacon.wifiId == macAddress && beacon.wifiSsid.equals(r.SSID))
						{
							found = true;
							break;
						}
					}
					if(!found)
					{
						matches.add(mgr.initialFloorMap.wifiBeacons.get(index));
					}
				}
			}
		}
		for(Beacon beacon : matches)
		{
			int index = Collections.binarySearch(mgr.initialFloorMap.wifiBeacons, beacon, new BeaconOrderComparator());
			double sum = 0;
			int count = 0;
			for (List<ScanResult> scanResult : scanResults)
			{
				for (ScanResult r : scanResult)
				{
					long macAddress = ApKey.bssidToLong(r.BSSID);
					if(beacon.wifiSsid.equals(r.SSID) && beacon.wifiId == macAddress)
					{
						sum += (r.level);
						count++;
						// One scan contributes at most one level per beacon.
						break;
					}
				}
			}
			if(count != 0)
			{
				BeaconSample sample = new BeaconSample(mgr.initialFloorMap.wifiBeacons.get(index));
				// Example: a mean level of -70 with wifiPower -5 gives -70 + (-30 + 5) = -95.
				sample.distance = sum / count + (-30 - sample.beacon.wifiPower);
				boolean added = false;
				for (int j = 0; j < rval.size(); j++)
				{
					if (rval.get(j).size() > 0)
					{
						// Floors are compared by identity, so samples share a group only with the
						// same FloorMapData instance.
						if (sample.beacon.floor == rval.get(j).get(0).beacon.floor)
						{
							// ScoreComparator never returns 0, so the search always yields a
							// negative insertion point, turned here into the index that keeps the
							// order.
							rval.get(j).add(-Collections.binarySearch(rval.get(j), sample, new ScoreComparator(this))-1, 
									sample);
							added = true;
							break;
						}
					}
				}
				if(!added)
				{
					List<BeaconSample> group = new ArrayList<BeaconSample>();
					group.add(sample);
					rval.add(group);
				}
			}
		}
		return rval;
	}
	
	/**
	 * readings stays sorted by MajorMinorComparator. A new beacon is inserted at its search point,
	 * and only beacons listed in wifiBeacons are added.
	 */
	void updateReadings(List<ScanResult> scanResults)
	{
		// The key carries MAC and SSID; a known sample is updated in place with an offset of -40
		// minus wifiPower, not the -30 used by buildGroups.
		for (ScanResult r : scanResults)
		{
			long mac = ApKey.bssidToLong(r.BSSID);
			Beacon beacon = new Beacon();
			beacon.wifiId = mac;
			beacon.wifiSsid = r.SSID;
			BeaconSample b = new BeaconSample(beacon);
			int i = Collections.binarySearch(readings, b, new MajorMinorComparator());
			if(i >= 0)
			{
				// Example: level -60 with wifiPower -5 gives -60 + (-40 + 5) = -95.
				double val = r.level + (-40 - readings.get(i).beacon.wifiPower);
				readings.get(i).setRawValue(val);
			}
			else
			{
				int j = Collections.binarySearch(mgr.initialFloorMap.wifiBeacons, beacon, new BeaconOrderComparator());
				if(j >= 0)
				{
					double val = r.level + (-40 - mgr.initialFloorMap.wifiBeacons.get(j).wifiPower);
					// The new sample wraps the map's Beacon, so its wifiPower and other map fields
					// come with it.
					b = new BeaconSample(mgr.initialFloorMap.wifiBeacons.get(j));
					b.setRawValue(val);
					readings.add(-i - 1, b);
				}
			}
		}
	}

    /**
     * Larger distance sorts first; equal values give 1, never 0.
     */
    static class ScoreComparator implements Comparator<Object>
    {
    	final WifiPositioner owner;

    	ScoreComparator(WifiPositioner owner)
    	{
    		this.owner = owner;
    	}

    	public int compare(Object o1, Object o2)
    	{
    		int rval;
    		double val1 = ((BeaconSample)o1).distance;
    		double val2 = ((BeaconSample)o2).distance;
    		if (val1 > val2)
    		{
    			rval = -1;
    		}
    		else
    		{
    			rval = 1;
    		}
    		return rval;
    	}
    }
}
