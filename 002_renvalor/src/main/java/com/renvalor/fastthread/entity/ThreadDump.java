package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed thread dump.
 */
public class ThreadDump {

	private String fileName;
	private String timestamp;
	private String jvmDescription;
	private boolean topStatsPresent;
	private List<FThread> threads = new ArrayList<FThread>();

	public void addThread(FThread thread) {
		threads.add(thread);
	}

	public List<FThread> getThreads() {
		return threads;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * The time line printed above the dump, e.g. "2024-01-31 10:15:02", or null.
	 */
	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * The "Full thread dump ..." line naming the JVM, or null.
	 */
	public String getJvmDescription() {
		return jvmDescription;
	}

	public void setJvmDescription(String jvmDescription) {
		this.jvmDescription = jvmDescription;
	}

	/**
	 * True once CPUMemoryDecorator has given the threads figures from top -H.
	 */
	public boolean isTopStatsPresent() {
		return topStatsPresent;
	}

	public void setTopStatsPresent(boolean topStatsPresent) {
		this.topStatsPresent = topStatsPresent;
	}
}
