package com.fenrovia.engine;

import java.util.Comparator;

/**
 * Sorts samples by descending distance. It never returns 0, which buildGroups relies on for
 * insertion.
 */
class ScoreComparator implements Comparator<Object>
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
