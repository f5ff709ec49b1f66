package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.framework.tree.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * The Finalizer thread caught by a lock: while it is stuck, objects awaiting finalization pile up
 * in memory. Gives the blocked-chain trees that hold the Finalizer. When it is in no tree but
 * away from its idle wait on the finalization queue (stuck in a finalize method),
 * getNomadFinalizer gives it.
 */
public class LeprechaunTrapAnalyzer extends BaseFastThreadAnalyzer {

	public static final String FINALIZER = "Finalizer";
	public static final String IDLE_METHOD = "java.lang.ref.ReferenceQueue.remove";

	private List<Node<FThread>> transitiveLocks;
	private FThread nomadFinalizer;

	public void setTransitiveLocks(List<Node<FThread>> transitiveLocks) {
		this.transitiveLocks = transitiveLocks;
	}

	@Override
	protected Object doAnalyze(ThreadDump threadDump) {
		List<Node<FThread>> rootNodes = new ArrayList<Node<FThread>>();
		FThread finalizer = null;
		for (FThread thread : threadDump.getThreads()) {
			if (FINALIZER.equals(thread.getName())) finalizer = thread;
		}
		if (finalizer == null) return rootNodes;
		if (transitiveLocks != null) {
			for (Node<FThread> tree : transitiveLocks) {
				if (contains(tree, finalizer)) rootNodes.add(tree);
			}
		}
		if (rootNodes.isEmpty() && !isIdle(finalizer)) {
			nomadFinalizer = finalizer;
		}
		return rootNodes;
	}

	private static boolean isIdle(FThread finalizer) {
		if (finalizer.getStackTrace() == null) return Boolean.TRUE;
		List<String> frames = finalizer.getStackTrace().getFrames();
		for (int i = 0; i < frames.size() && i < 4; i++) {
			if (frames.get(i).startsWith(IDLE_METHOD)) return Boolean.TRUE;
		}
		return frames.isEmpty();
	}

	private static boolean contains(Node<FThread> node, FThread thread) {
		if (node.getEntity() == thread) return Boolean.TRUE;
		if (node.getChildNodes() == null) return Boolean.FALSE;
		for (Node<FThread> child : node.getChildNodes()) {
			if (contains(child, thread)) return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public FThread getNomadFinalizer() {
		return nomadFinalizer;
	}
}
