package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.framework.tree.Node;

import java.util.List;

/**
 * Merges the stack traces of all threads into one tree. Each node is a frame with the number of
 * threads whose path passes through it; children are sorted by that number, largest first. The
 * subclass sets the direction of the path.
 */
public abstract class CallTreeBuilder {

	public static final String ROOT = "All threads";

	public Node<CallTreeLine> buildCallTree(ThreadDump threadDump) {
		Node<CallTreeLine> root = new Node<CallTreeLine>(new CallTreeLine(ROOT), null);
		if (threadDump == null) return root;
		for (FThread thread : threadDump.getThreads()) {
			if (thread.getStackTrace() == null) continue;
			List<String> path = path(thread.getStackTrace().getFrames());
			if (path.isEmpty()) continue;
			root.getEntity().increment();
			Node<CallTreeLine> node = root;
			for (String frame : path) {
				node = child(node, frame);
				node.getEntity().increment();
			}
		}
		sort(root);
		return root;
	}

	/**
	 * The frames in the order they go down the tree; frames come innermost first.
	 */
	protected abstract List<String> path(List<String> frames);

	private static Node<CallTreeLine> child(Node<CallTreeLine> node, String frame) {
		if (node.getChildNodes() != null) {
			for (Node<CallTreeLine> child : node.getChildNodes()) {
				if (child.getEntity().getStackLine().equals(frame)) return child;
			}
		}
		Node<CallTreeLine> child = new Node<CallTreeLine>(new CallTreeLine(frame), null);
		node.addChildNode(child);
		return child;
	}

	private static void sort(Node<CallTreeLine> node) {
		if (node.getChildNodes() == null) return;
		node.getChildNodes().sort((a, b) -> b.getEntity().getCount() - a.getEntity().getCount());
		for (Node<CallTreeLine> child : node.getChildNodes()) {
			sort(child);
		}
	}
}
