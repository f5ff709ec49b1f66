package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One lock, the thread holding it and the threads waiting for it.
 */
public class BlockerBlocked {

	private Lock lock;
	private FThread blocker;
	private List<FThread> blocked = new ArrayList<FThread>();

	public BlockerBlocked(Lock lock, FThread blocker) {
		this.lock = lock;
		this.blocker = blocker;
	}

	public void addBlocked(FThread thread) {
		blocked.add(thread);
	}

	public Lock getLock() {
		return lock;
	}

	public FThread getBlocker() {
		return blocker;
	}

	public List<FThread> getBlocked() {
		return blocked;
	}
}
