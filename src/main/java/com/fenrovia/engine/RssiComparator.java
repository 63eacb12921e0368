package com.fenrovia.engine;

import java.util.Comparator;

/**
 * Sorts samples by descending smoothed value; equal values compare as 0.
 */
class RssiComparator implements Comparator<Object>
{
	public int compare(Object o1, Object o2)
	{
		double val1 = ((BeaconSample)o1).getSmoothedValue();
		double val2 = ((BeaconSample)o2).getSmoothedValue();
		return Double.compare(val2, val1);
	}
}
