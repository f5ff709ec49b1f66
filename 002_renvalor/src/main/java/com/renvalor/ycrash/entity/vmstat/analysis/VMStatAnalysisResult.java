package com.renvalor.ycrash.entity.vmstat.analysis;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * vmstat figures per column: each sample's value and the average.
 */
public class VMStatAnalysisResult {

	private Map<String, List<Long>> stats = new LinkedHashMap<String, List<Long>>();
	private Map<String, Float> averages = new LinkedHashMap<String, Float>();

	/**
	 * @return per column (in header order), its values in sample order.
	 */
	public Map<String, List<Long>> getStats() {
		return stats;
	}

	/**
	 * @return per column, its average over the samples taken during the capture (the first
	 *         sample, which vmstat reports as the average since boot, is left out when there are
	 *         others).
	 */
	public Map<String, Float> getAverages() {
		return averages;
	}
}
