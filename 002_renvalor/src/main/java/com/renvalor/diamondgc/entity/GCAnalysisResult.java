package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.parser.GCParserType;

import java.util.ArrayList;
import java.util.List;

/**
 * What one GC log analysis found. Times are in ms, sizes in KB. A null duration means the log
 * carried no time stamps, and then throughput and allocation rate are unknown (null). The
 * explicit GCs are the full GCs that System.gc() ran.
 */
public class GCAnalysisResult {

	private GCParserType parserType;
	private String fileName;
	private List<GCEvent> events = new ArrayList<GCEvent>();
	private Double duration;
	private int pauseCount;
	private double totalPauseTime;
	private double maxPauseTime;
	private int fullGCCount;
	private double fullGCPauseTime;
	private int explicitGCCount;
	private Long allocatedSize;
	private JVMHeapStats heapStats = new JVMHeapStats();
	private List<String> problems = new ArrayList<String>();
	private List<String> heapTuningTips = new ArrayList<String>();

	/**
	 * 100 x (1 - pause time / duration), or null when the duration is unknown or 0.
	 */
	public Float getThroughputPercentage() {
		if (duration == null || duration <= 0) {
			return null;
		}
		return (float) Math.max(0, 100 * (1 - totalPauseTime / duration));
	}

	/**
	 * 0 when there was no pause.
	 */
	public double getAvgPauseTime() {
		return pauseCount == 0 ? 0 : totalPauseTime / pauseCount;
	}

	/**
	 * KB allocated per second, or null when the size or the duration is unknown.
	 */
	public Double getAllocationRate() {
		if (allocatedSize == null || duration == null || duration <= 0) {
			return null;
		}
		return allocatedSize / (duration / 1000);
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

	public List<GCEvent> getEvents() {
		return events;
	}

	public Double getDuration() {
		return duration;
	}

	public void setDuration(Double duration) {
		this.duration = duration;
	}

	public int getPauseCount() {
		return pauseCount;
	}

	public void setPauseCount(int pauseCount) {
		this.pauseCount = pauseCount;
	}

	public double getTotalPauseTime() {
		return totalPauseTime;
	}

	public void setTotalPauseTime(double totalPauseTime) {
		this.totalPauseTime = totalPauseTime;
	}

	public double getMaxPauseTime() {
		return maxPauseTime;
	}

	public void setMaxPauseTime(double maxPauseTime) {
		this.maxPauseTime = maxPauseTime;
	}

	public int getFullGCCount() {
		return fullGCCount;
	}

	public void setFullGCCount(int fullGCCount) {
		this.fullGCCount = fullGCCount;
	}

	public double getFullGCPauseTime() {
		return fullGCPauseTime;
	}

	public void setFullGCPauseTime(double fullGCPauseTime) {
		this.fullGCPauseTime = fullGCPauseTime;
	}

	public int getExplicitGCCount() {
		return explicitGCCount;
	}

	public void setExplicitGCCount(int explicitGCCount) {
		this.explicitGCCount = explicitGCCount;
	}

	public Long getAllocatedSize() {
		return allocatedSize;
	}

	public void setAllocatedSize(Long allocatedSize) {
		this.allocatedSize = allocatedSize;
	}

	public JVMHeapStats getHeapStats() {
		return heapStats;
	}

	public List<String> getProblems() {
		return problems;
	}

	public List<String> getHeapTuningTips() {
		return heapTuningTips;
	}
}
