package com.renvalor.fastthread.api.pojo;

/**
 * The number of threads in one state; threadState is a ThreadState name.
 */
public class ThreadsState {

	private String threadState;
	private int threadCount;

	public ThreadsState(String threadState, int threadCount) {
		this.threadState = threadState;
		this.threadCount = threadCount;
	}

	public String getThreadState() {
		return threadState;
	}

	public int getThreadCount() {
		return threadCount;
	}
}
