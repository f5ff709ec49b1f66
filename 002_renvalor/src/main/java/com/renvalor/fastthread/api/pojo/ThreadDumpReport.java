/*
 * Mutable holder that the response builder fills field by field and that is serialised as one
 * element of the response's report list.
 */
package com.renvalor.fastthread.api.pojo;

import com.renvalor.framework.api.pojo.Problem;

import java.util.List;

/**
 * One dump in the API response: its size, threads by state, problems and, when top -H was sent,
 * the threads using the most CPU.
 */
public class ThreadDumpReport {

	private String fileName;
	/**
	 * Copied as is from the dump, so it may be null.
	 */
	private String timestamp;
	private int threadCount;
	private List<ThreadsState> threadStates;
	/**
	 * Problems found in this dump alone, kept apart from the response's cross-dump list.
	 */
	private List<Problem> problem;
	/**
	 * Stays null, and so absent from the JSON, when the dump has no top -H figures; otherwise it
	 * holds at most ten entries, busiest first.
	 */
	private List<ThreadCPU> cpuConsumingThreads;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public List<ThreadsState> getThreadStates() {
		return threadStates;
	}

	public void setThreadStates(List<ThreadsState> threadStates) {
		this.threadStates = threadStates;
	}

	public List<Problem> getProblem() {
		return problem;
	}

	public void setProblem(List<Problem> problem) {
		this.problem = problem;
	}

	public List<ThreadCPU> getCpuConsumingThreads() {
		return cpuConsumingThreads;
	}

	public void setCpuConsumingThreads(List<ThreadCPU> cpuConsumingThreads) {
		this.cpuConsumingThreads = cpuConsumingThreads;
	}
}
