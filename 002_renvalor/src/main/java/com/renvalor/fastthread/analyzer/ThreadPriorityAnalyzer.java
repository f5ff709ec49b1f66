package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.ThreadDump;

/**
 * Threads by Java priority; internal JVM threads, which print none, are left out.
 */
public class ThreadPriorityAnalyzer extends BaseFastThreadAnalyzer {

	@Override
	protected Object doAnalyze(ThreadDump threadDump) {
		return group(threadDump.getThreads(), thread -> thread.getPriority());
	}
}
