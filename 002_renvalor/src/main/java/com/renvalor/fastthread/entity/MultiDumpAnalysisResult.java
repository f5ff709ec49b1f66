package com.renvalor.fastthread.entity;

import java.util.List;

/**
 * The results of several dumps of one JVM and what comparing them found.
 */
public class MultiDumpAnalysisResult {

	private List<AnalysisResult> analysisResults;
	private Boolean errorInComparativeAndChildReports;
	private List<Pattern> allAppliedPatterns;
	/**
	 * Thread count of each dump, in dump order, and whether it rose from every dump to the next.
	 */
	private List<Integer> threadCounts;
	private boolean threadCountGrowing;
	/**
	 * Threads (as found in the last dump) that were BLOCKED in every dump.
	 */
	private List<FThread> blockedInAllDumps;
	/**
	 * Threads (as found in the last dump) that were RUNNABLE in the same method in every dump.
	 */
	private List<FThread> runnableInAllDumps;
	private StringBuilder report;

	public MultiDumpAnalysisResult(List<AnalysisResult> analysisResults) {
		this.analysisResults = analysisResults;
	}

	public List<AnalysisResult> getAnalysisResults() {
		return analysisResults;
	}

	public Boolean isErrorInComparativeAndChildReports() {
		return errorInComparativeAndChildReports;
	}

	public void setErrorInComparativeAndChildReports(Boolean errorInComparativeAndChildReports) {
		this.errorInComparativeAndChildReports = errorInComparativeAndChildReports;
	}

	public List<Pattern> getAllAppliedPatterns() {
		return allAppliedPatterns;
	}

	public void setAllAppliedPatterns(List<Pattern> allAppliedPatterns) {
		this.allAppliedPatterns = allAppliedPatterns;
	}

	public List<Integer> getThreadCounts() {
		return threadCounts;
	}

	public void setThreadCounts(List<Integer> threadCounts) {
		this.threadCounts = threadCounts;
	}

	public boolean isThreadCountGrowing() {
		return threadCountGrowing;
	}

	public void setThreadCountGrowing(boolean threadCountGrowing) {
		this.threadCountGrowing = threadCountGrowing;
	}

	public List<FThread> getBlockedInAllDumps() {
		return blockedInAllDumps;
	}

	public void setBlockedInAllDumps(List<FThread> blockedInAllDumps) {
		this.blockedInAllDumps = blockedInAllDumps;
	}

	public List<FThread> getRunnableInAllDumps() {
		return runnableInAllDumps;
	}

	public void setRunnableInAllDumps(List<FThread> runnableInAllDumps) {
		this.runnableInAllDumps = runnableInAllDumps;
	}

	public StringBuilder getReport() {
		return report;
	}

	public void setReport(StringBuilder report) {
		this.report = report;
	}
}
