package com.renvalor.diamondgc.entity;

import java.util.Arrays;

/**
 * One GC pause, or one concurrent cycle (pause time 0), read from a GC log. Sizes are in KB; a
 * space the log did not report reads -1.
 */
public class GCEvent {

	public enum Space {
		YOUNG, OLD, PERM, METASPACE, HEAP
	}

	private final double timeStamp;
	private final String name;
	private final double pauseTime;
	private final boolean concurrent;
	private final long[] before = new long[Space.values().length];
	private final long[] after = new long[Space.values().length];
	private final long[] capacity = new long[Space.values().length];

	/**
	 * @param timeStamp ms from the log's time origin (JVM start, or the first date stamp)
	 * @param pauseTime ms the application was stopped
	 * @param concurrent a cycle that ran beside the application, not a pause
	 */
	public GCEvent(double timeStamp, String name, double pauseTime, boolean concurrent) {
		this.timeStamp = timeStamp;
		this.name = name;
		this.pauseTime = pauseTime;
		this.concurrent = concurrent;
		Arrays.fill(before, -1);
		Arrays.fill(after, -1);
		Arrays.fill(capacity, -1);
	}

	public void setSpace(Space space, long beforeKB, long afterKB, long capacityKB) {
		before[space.ordinal()] = beforeKB;
		after[space.ordinal()] = afterKB;
		capacity[space.ordinal()] = capacityKB;
	}

	public double getTimeStamp() {
		return timeStamp;
	}

	public String getName() {
		return name;
	}

	public double getPauseTime() {
		return pauseTime;
	}

	public boolean isConcurrent() {
		return concurrent;
	}

	/**
	 * Both log formats name a full collection "Full GC" or "Pause Full".
	 */
	public boolean isFullGC() {
		return !concurrent && name.contains("Full");
	}

	/**
	 * A collection that System.gc() asked for.
	 */
	public boolean isExplicit() {
		return name.contains("System.gc()");
	}

	public long getBefore(Space space) {
		return before[space.ordinal()];
	}

	public long getAfter(Space space) {
		return after[space.ordinal()];
	}

	public long getCapacity(Space space) {
		return capacity[space.ordinal()];
	}
}
