/*
 * Holds, for each memory space, the largest capacity and the largest usage seen in a log, in KB.
 * GCLogParser.setHeapStats fills it from arrays indexed by Space, with overall standing for HEAP.
 */
package com.renvalor.diamondgc.entity;

/**
 * Allocated size and peak usage of each JVM memory space, in KB. A space that was not seen stays 0.
 */
public class JVMHeapStats {

	/**
	 * Largest capacity any event reported; for example, 524288 after capacities of 512000 and
	 * 524288.
	 */
	private long youngGenSize;
	/**
	 * Largest of the before and after usage across events; for example, 400000 from a before of
	 * 400000 and an after of 120000.
	 */
	private long peakYoungGenSize;
	private long oldGenSize;
	private long peakOldGenSize;
	private long permGenSize;
	private long peakPermGenSize;
	private long metaSpaceSize;
	private long peakMetaSpaceSize;
	/**
	 * Capacity of the whole heap; a space the log never reported stays 0 because the parser's -1
	 * loses to the starting 0.
	 */
	private long overallSize;
	private long peakOverallSize;

	/**
	 * The long field is boxed, so the getter never returns null.
	 */
	public Long getYoungGenSize() {
		return youngGenSize;
	}

	public void setYoungGenSize(long youngGenSize) {
		this.youngGenSize = youngGenSize;
	}

	public Long getPeakYoungGenSize() {
		return peakYoungGenSize;
	}

	public void setPeakYoungGenSize(long peakYoungGenSize) {
		this.peakYoungGenSize = peakYoungGenSize;
	}

	public Long getOldGenSize() {
		return oldGenSize;
	}

	public void setOldGenSize(long oldGenSize) {
		this.oldGenSize = oldGenSize;
	}

	public Long getPeakOldGenSize() {
		return peakOldGenSize;
	}

	public void setPeakOldGenSize(long peakOldGenSize) {
		this.peakOldGenSize = peakOldGenSize;
	}

	public Long getPermGenSize() {
		return permGenSize;
	}

	public void setPermGenSize(long permGenSize) {
		this.permGenSize = permGenSize;
	}

	public Long getPeakPermGenSize() {
		return peakPermGenSize;
	}

	public void setPeakPermGenSize(long peakPermGenSize) {
		this.peakPermGenSize = peakPermGenSize;
	}

	public Long getMetaSpaceSize() {
		return metaSpaceSize;
	}

	public void setMetaSpaceSize(long metaSpaceSize) {
		this.metaSpaceSize = metaSpaceSize;
	}

	public Long getPeakMetaSpaceSize() {
		return peakMetaSpaceSize;
	}

	public void setPeakMetaSpaceSize(long peakMetaSpaceSize) {
		this.peakMetaSpaceSize = peakMetaSpaceSize;
	}

	public Long getOverallSize() {
		return overallSize;
	}

	public void setOverallSize(long overallSize) {
		this.overallSize = overallSize;
	}

	public Long getPeakOverallSize() {
		return peakOverallSize;
	}

	public void setPeakOverallSize(long peakOverallSize) {
		this.peakOverallSize = peakOverallSize;
	}
}
