/*
 * Holds the fields that Gson turns into the GC analysis answer, and the field names are the JSON
 * keys, so renaming a field renames a key. APIResponseBuilder fills it from a GCAnalysisResult,
 * with the two nested classes as the KPI and statistics blocks.
 */
package com.renvalor.diamondgc.api.pojo;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.framework.api.BaseJSONResponse;

import java.util.List;

/**
 * The GC analysis answer as stored and sent (Gson). Times are in ms and sizes in KB, except the
 * allocation texts, which carry their unit, as in "12.5 mb/sec".
 */
public class GCEasyJSONResponse extends BaseJSONResponse {

	/**
	 * The log format that GCAnalyzer detected.
	 */
	private GCParserType parserType;
	private String fileName;
	/**
	 * Limit breaches found by GCAnalyzer, each a full sentence; the list is the result's own, not
	 * a copy.
	 */
	private List<String> problem;
	private List<String> heapTuningTips;
	private GCKPI gcKPI;
	private GCStatistics gcStatistics;
	/**
	 * Allocated size and peak of each space in KB; a space that was not seen reads 0.
	 */
	private JVMHeapStats jvmHeapSize;
	/**
	 * Null unless the request asked for graphs=true.
	 */
	private Graphs graphs;

	public static class GCKPI {
		/**
		 * Null when the log had no time stamps or a zero duration, and then left out of the JSON.
		 */
		private Float throughputPercentage;
		private Float averagePauseTime;
		private Float maxPauseTime;

		public Float getThroughputPercentage() {
			return throughputPercentage;
		}

		public void setThroughputPercentage(Float throughputPercentage) {
			this.throughputPercentage = throughputPercentage;
		}

		public Float getAveragePauseTime() {
			return averagePauseTime;
		}

		public void setAveragePauseTime(Float averagePauseTime) {
			this.averagePauseTime = averagePauseTime;
		}

		public Float getMaxPauseTime() {
			return maxPauseTime;
		}

		public void setMaxPauseTime(Float maxPauseTime) {
			this.maxPauseTime = maxPauseTime;
		}
	}

	public static class GCStatistics {
		/**
		 * Counts every pause but not concurrent cycles, so it can be lower than the number of
		 * events.
		 */
		private int totalGCCount;
		private Float totalGCTime;
		/**
		 * Includes the full GCs that System.gc() ran; GCAnalyzer subtracts those when it counts
		 * heap-full GCs.
		 */
		private int fullGCCount;
		private Float fullGCTime;
		/**
		 * Text with its unit, or null when no event reported the heap's size.
		 */
		private String totalCreatedBytes;
		/**
		 * Also null when the duration is unknown, since the rate divides by it.
		 */
		private String avgAllocationRate;

		public int getTotalGCCount() {
			return totalGCCount;
		}

		public void setTotalGCCount(int totalGCCount) {
			this.totalGCCount = totalGCCount;
		}

		public Float getTotalGCTime() {
			return totalGCTime;
		}

		public void setTotalGCTime(Float totalGCTime) {
			this.totalGCTime = totalGCTime;
		}

		public int getFullGCCount() {
			return fullGCCount;
		}

		public void setFullGCCount(int fullGCCount) {
			this.fullGCCount = fullGCCount;
		}

		public Float getFullGCTime() {
			return fullGCTime;
		}

		public void setFullGCTime(Float fullGCTime) {
			this.fullGCTime = fullGCTime;
		}

		public String getTotalCreatedBytes() {
			return totalCreatedBytes;
		}

		public void setTotalCreatedBytes(String totalCreatedBytes) {
			this.totalCreatedBytes = totalCreatedBytes;
		}

		public String getAvgAllocationRate() {
			return avgAllocationRate;
		}

		public void setAvgAllocationRate(String avgAllocationRate) {
			this.avgAllocationRate = avgAllocationRate;
		}
	}

	public GCParserType getParserType() {
		return parserType;
	}

	public void setParserType(GCParserType parserType) {
		this.parserType = parserType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public List<String> getProblem() {
		return problem;
	}

	public void setProblem(List<String> problem) {
		this.problem = problem;
	}

	public List<String> getHeapTuningTips() {
		return heapTuningTips;
	}

	public void setHeapTuningTips(List<String> heapTuningTips) {
		this.heapTuningTips = heapTuningTips;
	}

	public GCKPI getGcKPI() {
		return gcKPI;
	}

	public void setGcKPI(GCKPI gcKPI) {
		this.gcKPI = gcKPI;
	}

	public GCStatistics getGcStatistics() {
		return gcStatistics;
	}

	public void setGcStatistics(GCStatistics gcStatistics) {
		this.gcStatistics = gcStatistics;
	}

	public JVMHeapStats getJvmHeapSize() {
		return jvmHeapSize;
	}

	public void setJvmHeapSize(JVMHeapStats jvmHeapSize) {
		this.jvmHeapSize = jvmHeapSize;
	}

	public Graphs getGraphs() {
		return graphs;
	}

	public void setGraphs(Graphs graphs) {
		this.graphs = graphs;
	}
}
