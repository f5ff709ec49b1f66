/*
 * Carries report data: three maps of string lists for GC, thread dump and top metrics, six
 * preformatted JSON strings and a problem count. The three-argument constructor fills only the
 * maps. The JSON strings stay null and the count stays zero until their setters are called.
 */
package com.renvalor.ycrash.entity.m3;

import java.util.List;
import java.util.Map;

public class M3ReportResponse { 
	
	/**
	 * The constructor and setters keep the caller's map objects as passed, so later changes by the
	 * caller show through the getters.
	 */
	private Map<String, List<String>> gcMetrics;
	private Map<String, List<String>> tdMetrics;
	private Map<String, List<String>> topMetrics;

	/**
	 * Each setter parameter differs from its capitalized field name only in case, so the setters
	 * assign to the field without this.
	 */
	private String GCThroughputJSON;
	private String GCPauseTimeJSON;
	private String GCCreationRateJSON;
	private String TDJSON;
	private String CPUJSON;
	private String memoryJSON;

	private int problemsCount;
	
	/**
	 * Leaves every map and string null and problemsCount at zero, so all data must come through
	 * the setters.
	 */
	public M3ReportResponse() {}

	public M3ReportResponse(Map<String, List<String>> gcMetrics, Map<String, List<String>> tdMetrics,
			Map<String, List<String>> topMetrics) {

		this.gcMetrics = gcMetrics;
		this.tdMetrics = tdMetrics;
		this.topMetrics = topMetrics;
	}

	public Map<String, List<String>> getGcMetrics() {
		return gcMetrics;
	}

	public void setGcMetrics(Map<String, List<String>> gcMetrics) {
		this.gcMetrics = gcMetrics;
	}

	public Map<String, List<String>> getTopMetrics() {
		return topMetrics;
	}

	public void setTopMetrics(Map<String, List<String>> topMetrics) {
		this.topMetrics = topMetrics;
	}

	public Map<String, List<String>> getTdMetrics() {
		return tdMetrics;
	}

	public void setTdMetrics(Map<String, List<String>> tdMetrics) {
		this.tdMetrics = tdMetrics;
	}

	public String getGCThroughputJSON() {
		return GCThroughputJSON;
	}

	public void setGCThroughputJSON(String gCThroughputJSON) {
		GCThroughputJSON = gCThroughputJSON;
	}

	public String getGCPauseTimeJSON() {
		return GCPauseTimeJSON;
	}

	public void setGCPauseTimeJSON(String gCPauseTimeJSON) {
		GCPauseTimeJSON = gCPauseTimeJSON;
	}

	public String getGCCreationRateJSON() {
		return GCCreationRateJSON;
	}

	public void setGCCreationRateJSON(String gCCreationRateJSON) {
		GCCreationRateJSON = gCCreationRateJSON;
	}

	public String getTDJSON() {
		return TDJSON;
	}

	public void setTDJSON(String tDJSON) {
		TDJSON = tDJSON;
	}

	public String getCPUJSON() {
		return CPUJSON;
	}

	public void setCPUJSON(String cPUJSON) {
		CPUJSON = cPUJSON;
	}

	public String getMemoryJSON() {
		return memoryJSON;
	}

	public void setMemoryJSON(String memoryJSON) {
		this.memoryJSON = memoryJSON;
	}

	public int getProblemsCount() {
		return problemsCount;
	}
	
	public void setProblemsCount(int problemsCount) {
		this.problemsCount = problemsCount;
	}
	
}
