/*
 * Groups threads by state name; byState is static so that other analyzers, such as
 * ThreadGroupAnalyzer for each pool, reuse it on any thread list.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.List;

/**
 * Threads by state; each type is the state's name, e.g. "BLOCKED".
 */
public class ThreadStatesAnalyzer extends BaseFastThreadAnalyzer {

	@Override
	protected Object doAnalyze(ThreadDump threadDump) {
		return byState(threadDump.getThreads());
	}

	public static List<SameTypeThreads> byState(List<FThread> threads) {
		// A thread with no parsed state gets a null key.
		return group(threads, thread -> thread.getState() != null ? thread.getState().name() : null);
	}
}
