/*
 * Builds blocking chains from a lock-to-holder-and-waiters map given by setBlockerMap, with the
 * deadlocks from setDeadlocks; both are set before analyze. doAnalyze turns the map into
 * blocked-by and blocks links and records cycles of three or more threads in circularDeadLocks. It
 * then grows one tree per root blocker, skipping deadlocked threads below the root, and returns
 * the trees largest first. getCircularDeadLocks reads the cycles after a run; the list is never
 * cleared, so each run adds to it.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.framework.tree.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Follows blocked-by links from the blocker map into chains (a blocks b, b blocks c): one tree
 * per thread that blocks others and is not blocked itself, largest tree first. A deadlocked
 * thread that also blocks threads outside its deadlock roots a tree too. Cycles of three or more
 * threads (a->b->c->a) are kept apart as circular deadlocks.
 */
public class BlockedTransitiveDependencyAnalyzer extends BaseFastThreadAnalyzer {

	private Map<Lock, BlockerBlocked> blockerMap;
	private List<BlockerBlocked> deadlocks;
	private List<List<FThread>> circularDeadLocks = new ArrayList<List<FThread>>();

	public void setBlockerMap(Map<Lock, BlockerBlocked> blockerMap) {
		this.blockerMap = blockerMap;
	}

	public void setDeadlocks(List<BlockerBlocked> deadlocks) {
		this.deadlocks = deadlocks;
	}

	@Override
	protected Object doAnalyze(ThreadDump threadDump) {
		List<Node<FThread>> trees = new ArrayList<Node<FThread>>();
		// Without a blocker map the result is an empty list rather than null.
		if (blockerMap == null) return trees;
		// Each blocked thread keeps one blocker, the last entry met that lists it; keys compare by
		// identity.
		Map<FThread, FThread> blockedBy = new IdentityHashMap<FThread, FThread>();
		Map<FThread, List<FThread>> blocks = new LinkedHashMap<FThread, List<FThread>>();
		for (BlockerBlocked entry : blockerMap.values()) {
			// A lock with no known holder gives no link.
			if (entry.getBlocker() == null) continue;
			for (FThread blocked : entry.getBlocked()) {
				blockedBy.put(blocked, entry.getBlocker());
				blocks.computeIfAbsent(entry.getBlocker(), key -> new ArrayList<FThread>()).add(blocked);
			}
		}
		findCycles(blockedBy);
		Set<FThread> deadlocked = deadlockedThreads();
		for (List<FThread> cycle : circularDeadLocks) deadlocked.addAll(cycle);
		for (FThread blocker : blocks.keySet()) {
			// A blocked blocker hangs under its own blocker's tree; it roots a tree of its own
			// only when it is deadlocked.
			if (blockedBy.containsKey(blocker) && !deadlocked.contains(blocker)) continue;
			Node<FThread> tree = tree(blocker, blocks, deadlocked, new HashSet<FThread>());
			// A root left without children, such as a deadlocked thread that blocks only other
			// deadlocked threads, gives no tree.
			if (tree.getChildNodes() != null) trees.add(tree);
		}
		// List.sort is stable, so trees of equal size keep the blockers' first-seen order.
		trees.sort((a, b) -> size(b) - size(a));
		return trees;
	}

	private Set<FThread> deadlockedThreads() {
		Set<FThread> threads = new HashSet<FThread>();
		if (deadlocks == null) return threads;
		for (BlockerBlocked deadlock : deadlocks) {
			threads.add(deadlock.getBlocker());
			threads.addAll(deadlock.getBlocked());
		}
		return threads;
	}

	private static Node<FThread> tree(FThread thread, Map<FThread, List<FThread>> blocks, Set<FThread> deadlocked, Set<FThread> visited) {
		visited.add(thread);
		Node<FThread> node = new Node<FThread>(thread, null);
		List<FThread> blockedThreads = blocks.get(thread);
		if (blockedThreads == null) return node;
		for (FThread blocked : blockedThreads) {
			// visited keeps a thread listed under several locks from being added or walked twice
			// within one tree.
			if (visited.contains(blocked) || deadlocked.contains(blocked)) continue;
			node.addChildNode(tree(blocked, blocks, deadlocked, visited));
		}
		return node;
	}

	/**
	 * Counts the nodes of a tree: a root with two children, one of which has a child, gives 4.
	 */
	public static int size(Node<FThread> node) {
		int size = 1;
		if (node.getChildNodes() != null) {
			for (Node<FThread> child : node.getChildNodes()) {
				size += size(child);
			}
		}
		return size;
	}

	private void findCycles(Map<FThread, FThread> blockedBy) {
		Set<FThread> seen = new HashSet<FThread>();
		for (FThread start : blockedBy.keySet()) {
			if (seen.contains(start)) continue;
			List<FThread> path = new ArrayList<FThread>();
			FThread current = start;
			// The walk stops at an unblocked thread, at a thread already on this path, which
			// closes a cycle, or at one met in an earlier walk.
			while (current != null && !path.contains(current) && !seen.contains(current)) {
				path.add(current);
				current = blockedBy.get(current);
			}
			seen.addAll(path);
			if (current == null || !path.contains(current)) continue;
			// For a->b->c->a the path is [a, b, c] and current is a, so the cycle is all three;
			// two-thread cycles are not kept here.
			List<FThread> cycle = new ArrayList<FThread>(path.subList(path.indexOf(current), path.size()));
			if (cycle.size() >= 3) circularDeadLocks.add(cycle);
		}
	}

	public List<List<FThread>> getCircularDeadLocks() {
		return circularDeadLocks;
	}
}
