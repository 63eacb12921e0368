package com.fenrovia.engine;

import java.util.Comparator;

/**
 * Sorts samples by descending smoothed value; it never returns 0.
 */
class RssiComparator implements Comparator<Object>
{
	public int compare(Object o1, Object o2)
	{
		int rval;
		double val1 = ((BeaconSample)o1).getSmoothedValue();
		double val2 = ((BeaconSample)o2).getSmoothedValue();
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
