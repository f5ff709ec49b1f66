package com.renvalor.ycrash.comparator;

import com.renvalor.ycrash.entity.Incident;

import java.util.Comparator;

/**
 * Orders incidents by their time stamp, oldest first; incidents without one come last.
 */
public class IncidentsTimestampComparator implements Comparator<Incident> {

	@Override
	public int compare(Incident first, Incident second) {
		String ts = first.getTimeStampString();
		String otherTs = second.getTimeStampString();
		if (ts == null || otherTs == null) {
			return ts == null ? (otherTs == null ? 0 : 1) : -1;
		}
		return ts.compareTo(otherTs);
	}
}
