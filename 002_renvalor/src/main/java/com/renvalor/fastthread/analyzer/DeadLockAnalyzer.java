package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pairs of threads each stuck on a lock the other holds. Each pair gives two entries, one per
 * direction: (lock a waits for, held by b, blocked a) and (lock b waits for, held by a, blocked
 * b). Longer cycles are found by BlockedTransitiveDependencyAnalyzer.
 */
public class DeadLockAnalyzer extends BaseFastThreadAnalyzer {

	@Override
	protected Object doAnalyze(ThreadDump threadDump) {
		List<FThread> threads = threadDump.getThreads();
		Map<Lock, FThread> holders = LockGraph.holders(threads);
		List<BlockerBlocked> deadlocks = new ArrayList<BlockerBlocked>();
		for (int i = 0; i < threads.size(); i++) {
			FThread a = threads.get(i);
			Lock lockA = LockGraph.blockingLock(a, holders);
			if (lockA == null) continue;
			FThread b = holders.get(lockA);
			Lock lockB = LockGraph.blockingLock(b, holders);
			if (lockB == null || holders.get(lockB) != a || threads.indexOf(b) < i) continue;
			BlockerBlocked aBlocked = new BlockerBlocked(lockA, b);
			aBlocked.addBlocked(a);
			BlockerBlocked bBlocked = new BlockerBlocked(lockB, a);
			bBlocked.addBlocked(b);
			deadlocks.add(aBlocked);
			deadlocks.add(bBlocked);
		}
		return deadlocks;
	}
}
