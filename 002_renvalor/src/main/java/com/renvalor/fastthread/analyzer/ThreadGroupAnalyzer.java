package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.List;

/**
 * Threads by pool: the name without its trailing number and separators, so "pool-1-thread-3"
 * falls in "pool-1-thread" and "GC Thread#0" in "GC Thread". Largest group first; each group
 * carries its threads by state.
 */
public class ThreadGroupAnalyzer extends BaseFastThreadAnalyzer {

	@Override
	protected Object doAnalyze(ThreadDump threadDump) {
		List<SameTypeThreads> groups = group(threadDump.getThreads(), thread -> groupName(thread.getName()));
		for (SameTypeThreads threadGroup : groups) {
			threadGroup.setThreadStates(ThreadStatesAnalyzer.byState(threadGroup.getThreads()));
		}
		return groups;
	}

	public static String groupName(String threadName) {
		if (threadName == null) return null;
		int end = threadName.length();
		while (end > 0 && Character.isDigit(threadName.charAt(end - 1))) {
			end--;
		}
		while (end > 0 && "-_#:. ".indexOf(threadName.charAt(end - 1)) >= 0) {
			end--;
		}
		return end == 0 ? threadName : threadName.substring(0, end);
	}
}
