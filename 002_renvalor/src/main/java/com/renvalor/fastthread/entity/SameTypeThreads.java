package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Threads that share one key (state, priority, group name, method, ...). getType is that key.
 */
public class SameTypeThreads {

	private String type;
	private List<FThread> threads = new ArrayList<FThread>();
	private List<SameTypeThreads> threadStates;

	public SameTypeThreads(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public List<FThread> getThreads() {
		return threads;
	}

	/**
	 * Set only on thread groups: the group's threads by state.
	 */
	public List<SameTypeThreads> getThreadStates() {
		return threadStates;
	}

	public void setThreadStates(List<SameTypeThreads> threadStates) {
		this.threadStates = threadStates;
	}
}
