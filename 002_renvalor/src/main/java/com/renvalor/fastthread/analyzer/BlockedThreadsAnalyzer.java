package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * For each lock that other threads are stuck on, its holder and those threads. The candidates
 * come from the BLOCKED, WAITING and TIMED_WAITING groups of the thread states given; without
 * them every thread of the dump is a candidate.
 */
public class BlockedThreadsAnalyzer extends BaseFastThreadAnalyzer {

	private List<SameTypeThreads> threadStates;

	public void setThreadStates(List<SameTypeThreads> threadStates) {
		this.threadStates = threadStates;
	}

	@Override
	protected Object doAnalyze(ThreadDump threadDump) {
		Map<Lock, FThread> holders = LockGraph.holders(threadDump.getThreads());
		Map<Lock, BlockerBlocked> blockedThreads = new LinkedHashMap<Lock, BlockerBlocked>();
		for (FThread thread : candidates(threadDump)) {
			Lock lock = LockGraph.blockingLock(thread, holders);
			if (lock == null) continue;
			blockedThreads.computeIfAbsent(lock, key -> new BlockerBlocked(key, holders.get(key))).addBlocked(thread);
		}
		return blockedThreads;
	}

	private List<FThread> candidates(ThreadDump threadDump) {
		if (threadStates == null) return threadDump.getThreads();
		List<FThread> candidates = new ArrayList<FThread>();
		for (SameTypeThreads sameState : threadStates) {
			String state = sameState.getType();
			if (state.equals(ThreadState.BLOCKED.name()) || state.equals(ThreadState.WAITING.name())
					|| state.equals(ThreadState.TIMED_WAITING.name())) {
				candidates.addAll(sameState.getThreads());
			}
		}
		return candidates;
	}
}
