package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.ThreadDump;

/**
 * WebLogic names its execute threads with their state in brackets, e.g. "[STUCK] ExecuteThread:
 * '3' for queue: ...". Groups those threads by that state (ACTIVE, STANDBY, STUCK, ...); other
 * threads are left out.
 */
public class WeblogicThreadStatesAnalyzer extends BaseFastThreadAnalyzer {

	@Override
	protected Object doAnalyze(ThreadDump threadDump) {
		return group(threadDump.getThreads(), thread -> weblogicState(thread.getName()));
	}

	public static String weblogicState(String threadName) {
		if (threadName == null || !threadName.startsWith("[")) return null;
		int end = threadName.indexOf(']');
		if (end < 2 || !threadName.contains("ExecuteThread")) return null;
		return threadName.substring(1, end).trim();
	}
}
