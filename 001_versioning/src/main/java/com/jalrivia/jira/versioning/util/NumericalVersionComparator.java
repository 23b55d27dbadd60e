/*
 * Orders Versions by name, splitting on dots, dashes and underscores. Parts are compared as
 * integers when both parse, and as strings otherwise; the direction given at construction sets the
 * sign. For example, with direction 1, "1.10" sorts after "1.9" because 10 > 9.
 */
package com.jalrivia.jira.versioning.util;

import com.jalrivia.jira.versioning.Version;

import java.util.Comparator;

public class NumericalVersionComparator implements Comparator<Version>
{

	/**
	 * Multiplies every non-zero result: 1 gives ascending order and -1 descending.
	 */
	private final int direction;

	public NumericalVersionComparator(int direction)
	{
		this.direction = direction;
	}

	@Override
	public int compare(Version o1, Version o2)
	{
		// The same id counts as equal before any name is split.
		if (o1.getId().equals(o2.getId())) return 0;

		String str1 = o1.getName();
		String str2 = o2.getName();

		String [] version1Parts = str1.split("[.\\-_]");
		String [] version2Parts = str2.split("[.\\-_]");
		int min = Math.min(version1Parts.length, version2Parts.length);
		for(int i=0;i<min;++i)
		{
			String v1Str = version1Parts[i];
			String v2Str = version2Parts[i];
			int v1, v2;
			try
			{
				v1 = Integer.parseInt(v1Str);
				v2 = Integer.parseInt(v2Str);
				if (v1 > v2) return direction;
				else if (v2 > v1) return -1 * direction;

			}
			catch(NumberFormatException e)
			{
				// The first part that is not numeric on either side decides the order by a string
				// compare; for example "1.a" against "1.b" gives a negative value times direction.
				return direction * v1Str.compareTo(v2Str);
			}
		}
		// When all shared parts tie, the longer name ranks higher, so "1.2.1" follows "1.2".
		if (version1Parts.length > version2Parts.length) return direction;
		else if (version2Parts.length > version1Parts.length) return -1 * direction;

		return 0;
	}
}
