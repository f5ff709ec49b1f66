/*
 * Carries a heap summary for display: six figures already turned into text, and one list pairing
 * each ProblemType with a long amount of wasted memory. Nothing here computes or checks the
 * figures; callers set them and read them back unchanged.
 */
package com.renvalor.heaphero.entity.superpower.heapstatistics;

import com.renvalor.framework.entity.AComparableObjectLong;
import com.renvalor.heaphero.entity.ProblemType;

import java.util.List;

/**
 * Heap summary: sizes and counts as display text, and the memory each kind of problem wastes, largest first.
 */
public class Statistics {
	/**
	 * The setter stores the list as given and sorts nothing, so the largest-first order must come
	 * from whoever builds the list; null until set.
	 */
	private List<AComparableObjectLong<ProblemType>> wastedMemoryBySegments;
	private String totalSize;
	private String objectCount;
	private String classCount;
	private String threadCount;
	private String totalWastedMemorySize;
	/**
	 * Text like the rest, so it is not recomputed from totalWastedMemorySize and totalSize and can
	 * disagree with them if set separately.
	 */
	private String totalWastedMemoryPercentage;

	public List<AComparableObjectLong<ProblemType>> getWastedMemoryBySegments() {
		return wastedMemoryBySegments;
	}

	public void setWastedMemoryBySegments(List<AComparableObjectLong<ProblemType>> wastedMemoryBySegments) {
		this.wastedMemoryBySegments = wastedMemoryBySegments;
	}

	public String getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(String totalSize) {
		this.totalSize = totalSize;
	}

	public String getObjectCount() {
		return objectCount;
	}

	public void setObjectCount(String objectCount) {
		this.objectCount = objectCount;
	}

	public String getClassCount() {
		return classCount;
	}

	public void setClassCount(String classCount) {
		this.classCount = classCount;
	}

	public String getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(String threadCount) {
		this.threadCount = threadCount;
	}

	public String getTotalWastedMemorySize() {
		return totalWastedMemorySize;
	}

	public void setTotalWastedMemorySize(String totalWastedMemorySize) {
		this.totalWastedMemorySize = totalWastedMemorySize;
	}

	public String getTotalWastedMemoryPercentage() {
		return totalWastedMemoryPercentage;
	}

	public void setTotalWastedMemoryPercentage(String totalWastedMemoryPercentage) {
		this.totalWastedMemoryPercentage = totalWastedMemoryPercentage;
	}
}
