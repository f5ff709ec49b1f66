package com.renvalor.fastthread.entity;

/**
 * One thread group's size in one dump and the script of its state chart. toString gives the
 * count, which the charts use as the y value.
 */
public class ThreadGroupSummary {

	private int threadGroupCount;
	private StringBuilder threadStatesJS;

	public ThreadGroupSummary(int threadGroupCount, StringBuilder threadStatesJS) {
		this.threadGroupCount = threadGroupCount;
		this.threadStatesJS = threadStatesJS;
	}

	public int getThreadGroupCount() {
		return threadGroupCount;
	}

	public StringBuilder getThreadStatesJS() {
		return threadStatesJS;
	}

	@Override
	public String toString() {
		return String.valueOf(threadGroupCount);
	}
}
