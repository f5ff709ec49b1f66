/*
 * Pairs a user name with a process count and orders pairs by count, largest first.
 */
package com.renvalor.ycrash.entity;

/**
 * How many processes a user runs. Sorts by count, highest first.
 */
public class ProcessesByUser implements Comparable<ProcessesByUser> {

	private String userName;
	private Integer processCount;

	public ProcessesByUser(String userName, Integer processCount) {
		this.userName = userName;
		this.processCount = processCount;
	}

	public String getUserName() {
		return userName;
	}

	public Integer getProcessCount() {
		return processCount;
	}

	@Override
	public int compareTo(ProcessesByUser other) {
		// The arguments are swapped so the larger count sorts first: counts 5 and 9 compare as 9
		// against 5, putting 9 ahead. A null count throws when it is unboxed.
		return Integer.compare(other.processCount, processCount);
	}
}
