/*
 * Holds the per-app, per-host and per-month incident counts of one search as three string-keyed
 * maps.
 */
package com.renvalor.ycrash.entity.search;

import java.util.Map;

/**
 * Incident counts of a search per app, host and month.
 */
public class SearchStats {

	/**
	 * No map is created here, so each getter returns null until its setter runs; set maps are
	 * stored as given, not copied.
	 */
	private Map<String, Integer> appCountStats;
	private Map<String, Integer> hostCountStats;
	private Map<String, Integer> monthCountStats;

	public Map<String, Integer> getAppCountStats() {
		return appCountStats;
	}

	public void setAppCountStats(Map<String, Integer> appCountStats) {
		this.appCountStats = appCountStats;
	}

	public Map<String, Integer> getHostCountStats() {
		return hostCountStats;
	}

	public void setHostCountStats(Map<String, Integer> hostCountStats) {
		this.hostCountStats = hostCountStats;
	}

	public Map<String, Integer> getMonthCountStats() {
		return monthCountStats;
	}

	public void setMonthCountStats(Map<String, Integer> monthCountStats) {
		this.monthCountStats = monthCountStats;
	}
}
