package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.ThreadDump;

/**
 * Threads by the method they are in now, for methods that at least two threads are in, busiest
 * first. Threads without frames are left out.
 */
public class TopMethodsAnalyzer extends BaseFastThreadAnalyzer {

	@Override
	protected Object doAnalyze(ThreadDump threadDump) {
		return atLeast(group(threadDump.getThreads(), thread -> thread.getCurrentMethodName().isEmpty() ? null : thread.getCurrentMethodName()), 2);
	}
}
