/*
 * Pairs the incidents a search matched with the counts of that search.
 */
package com.renvalor.ycrash.entity.search;

import com.renvalor.ycrash.entity.Incident;

import java.util.ArrayList;
import java.util.List;

/**
 * The incidents a search found and their counts.
 */
public class IncidentsSearchResult {

	/**
	 * Starts empty, not null, but setIncidents can replace it with any list, null included.
	 */
	private List<Incident> incidents = new ArrayList<Incident>();
	private SearchStats stats;

	public List<Incident> getIncidents() {
		return incidents;
	}

	public void setIncidents(List<Incident> incidents) {
		this.incidents = incidents;
	}

	public SearchStats getStats() {
		return stats;
	}

	public void setStats(SearchStats stats) {
		this.stats = stats;
	}
}
