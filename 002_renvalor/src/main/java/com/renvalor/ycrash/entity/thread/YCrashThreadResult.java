package com.renvalor.ycrash.entity.thread;

import com.renvalor.fastthread.api.pojo.ThreadDumpReport;

import java.util.List;

/**
 * The thread-dump part of an incident's report: the stored analysis of each dump.
 */
public class YCrashThreadResult {

	private List<ThreadDumpReport> threadDumpReports;

	public YCrashThreadResult(List<ThreadDumpReport> threadDumpReports) {
		this.threadDumpReports = threadDumpReports;
	}

	public List<ThreadDumpReport> getThreadDumpReports() {
		return threadDumpReports;
	}
}
