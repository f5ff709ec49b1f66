package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.parser.BaseFastThreadParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Who holds which lock, and which held lock a thread is stuck on.
 */
class LockGraph {

	public static final String PARKING = "- parking to wait for";

	/**
	 * Each lock a thread holds and is not waiting on (Object.wait releases the monitor it waits
	 * on), mapped to that thread.
	 */
	static Map<Lock, FThread> holders(List<FThread> threads) {
		Map<Lock, FThread> holders = new HashMap<Lock, FThread>();
		for (FThread thread : threads) {
			List<Lock> locks = thread.getExclusiveHeldLocks();
			if (locks == null) continue;
			for (Lock lock : locks) {
				holders.put(lock, thread);
			}
		}
		return holders;
	}

	/**
	 * A BLOCKED thread is stuck on a monitor it waits to lock; a WAITING thread on a lock it is
	 * parked for (e.g. a ReentrantLock). Only a lock another thread holds counts. Null when the
	 * thread is stuck on no held lock.
	 */
	static Lock blockingLock(FThread thread, Map<Lock, FThread> holders) {
		if (thread.getState() == ThreadState.BLOCKED && thread.getWaitingLocks() != null) {
			for (Lock lock : thread.getWaitingLocks()) {
				if (isHeldByOther(lock, thread, holders)) return lock;
			}
		}
		if ((thread.getState() == ThreadState.WAITING || thread.getState() == ThreadState.TIMED_WAITING)
				&& thread.getStackTrace() != null) {
			for (String line : thread.getStackTrace().getLines()) {
				if (!line.startsWith(PARKING)) continue;
				Lock lock = BaseFastThreadParser.parseLock(line);
				if (lock != null && isHeldByOther(lock, thread, holders)) return lock;
			}
		}
		return null;
	}

	private static boolean isHeldByOther(Lock lock, FThread thread, Map<Lock, FThread> holders) {
		FThread holder = holders.get(lock);
		return holder != null && holder != thread;
	}
}
