/*
 * Walks a Node tree depth-first, either collecting entities or nodes in pre-order or writing the
 * tree as nested JSON objects of name and tId, where each entity must be an FThread. Each public
 * entry point sets treeDepth to 1 and then hands off to a recursive private helper. totalNodeCount
 * and graphNodeCount are only ever incremented, so they add up across calls on the same instance.
 * nodeCount runs the JSON walk through a NoOpStringBuilder just to update the counters, which are
 * read afterwards through the getters.
 */
package com.renvalor.framework.tree;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class DepthFirstTraverser<E> {

	/**
	 * Used only by toText: when set, branches with at most this many elements render as an empty
	 * string.
	 */
	private Integer limit;
	/**
	 * traverse sets this to the deepest level reached, with the root at 1; the JSON walk instead
	 * adds one for each leaf that ends its sibling list.
	 */
	private Integer treeDepth;
	/**
	 * Counts each non-null node visited by traverse or the JSON walk; traverseAndGetNodes doesn't
	 * touch it.
	 */
	private Integer totalNodeCount = new Integer(0);
	/**
	 * Counts only the nodes actually written to the JSON, so leaves dropped by the sibling cap are
	 * left out.
	 */
	private Integer graphNodeCount = new Integer(0);

	public static final int LENGTH = 36;
	public static final int MAX_CHILD_NODES = 20;

	public DepthFirstTraverser() {

	}

	public DepthFirstTraverser(Integer limit) {
		this.limit = limit;
	}


	public List<E> traverse(Node<E> node) {
		treeDepth = 1;
		return traverse(node, new ArrayList<E>(), 1);
	}

	public List<Node<E>> traverseAndGetNodes(Node<E> node) {
		treeDepth = 1;
		return traverseAndGetNodes(node, new ArrayList<Node<E>>());
	}

	/**
	 * Returns null when the node or its child list is null.
	 */
	public Node<E> firstChildNode(Node<E> node) {
		if (node == null)
			return null;

		if (node.getChildNodes() == null)
			return null;

		return node.getChildNodes().get(0);
	}

	public void nodeCount(Node<E> node) {
		treeDepth = 1;
		traverseBuildJsonString(node, true, new NoOpStringBuilder(), 0);
	}

	public StringBuilder traverseBuildJsonString(Node<E> node) {
		treeDepth = 1;
		TreeStringBuilder result = traverseBuildJsonString(node, true, new RealStringBuilder(), 0);
		return result.getStringBuilder();
	}

	/**
	 * Quotes are removed and the name is cut to LENGTH characters before backslashes are doubled,
	 * so an escape is never split; a 40-character name becomes its first 36 characters plus "...".
	 */
	public static String trimmedName(Object object) {
		if (object == null)
			return "";
		String name = object.toString().replace("\"", "");

		if (!StringUtil.isValid(name))
			return "";

		if (name.length() > LENGTH)
			return name.substring(0, LENGTH).replace("\\", "\\\\") + "...";

		return name.replace("\\", "\\\\");
	}

	/**
	 * siblingNameSpace arrives as the 1-based child index and is raised by one here. A non-last
	 * leaf is written only up to index 19, and the last leaf is always written. With 25 leaf
	 * children, leaves 1 to 19 and 25 appear, followed by a "5 more blocked threads" node.
	 * Children that have children of their own are always written.
	 */
	private TreeStringBuilder traverseBuildJsonString(Node<E> node, boolean isLast, TreeStringBuilder result, int siblingNameSpace) {
		if (node == null)
			return result;

		totalNodeCount = totalNodeCount + 1;
		siblingNameSpace++;

		// Any entity that isn't an FThread makes this cast throw.
		FThread thread = (FThread) node.getEntity();

		String text = "{ \"name\": \"" + trimmedName(node.getEntity()) + "\", \"tId\": \"" + thread.uniqueId() + "\"";
		if (node.getChildNodes() != null) {
			graphNodeCount = graphNodeCount + 1;
			int i = 0;
			// The closing bracket and brace are written after all children, and the trailing comma
			// depends on isLast.
			result.append(text).append(", \"children\": [");
			for (Node<E> n : node.getChildNodes()) {
				i++;
				boolean lastnode = (i == node.getChildNodes().size());
				traverseBuildJsonString(n, lastnode, result, i);
			}
			result.append("]");
			if (isLast) {
				result.append("}");
			} else {
				result.append("},");
			}
			return result;
		} else {
			if (isLast) {
				treeDepth = treeDepth + 1;
				graphNodeCount = graphNodeCount + 1;
				result.append(text).append("}");
				// Leaves beyond MAX_CHILD_NODES are summarised in one extra node
				if (siblingNameSpace > MAX_CHILD_NODES + 1)
					result.append(", { \"name\": \"" + (siblingNameSpace - MAX_CHILD_NODES - 1) + " more blocked threads" + "\", \"tId\": \"-1\"}");
			} else {
				if (siblingNameSpace <= MAX_CHILD_NODES) {
					graphNodeCount = graphNodeCount + 1;
					result.append(text).append("},");
				}
			}
			return result;
		}
	}

	/**
	 * Records the node without changing treeDepth and walks its children from level 2.
	 */
	private List<E> firstChildNode(Node<E> node, List<E> result) {
		if (node == null)
			return result;

		totalNodeCount = totalNodeCount + 1;
		result.add(node.getEntity());

		if (node.getChildNodes() == null)
			return result;

		for (Node<E> n : node.getChildNodes()) {
			traverse(n, result, 2);
		}
		return result;
	}

	/**
	 * Pre-order walk: the node is added before its children and level grows by one per generation.
	 */
	private List<E> traverse(Node<E> node, List<E> result, int level) {
		if (node == null)
			return result;

		totalNodeCount = totalNodeCount + 1;
		treeDepth = Math.max(treeDepth, level);
		result.add(node.getEntity());

		if (node.getChildNodes() == null)
			return result;

		for (Node<E> n : node.getChildNodes()) {
			traverse(n, result, level + 1);
		}
		return result;
	}

	/**
	 * Same pre-order walk as traverse, but it collects the nodes themselves and changes no
	 * counter.
	 */
	private List<Node<E>> traverseAndGetNodes(Node<E> node, List<Node<E>> result) {
		if (node == null)
			return result;

		result.add(node);

		if (node.getChildNodes() == null)
			return result;

		for (Node<E> n : node.getChildNodes()) {
			traverseAndGetNodes(n, result);
		}
		return result;
	}

	/**
	 * Each element is followed by " <---" and the line ends with a newline, so [a, b] gives "a
	 * <---b <---\n".
	 */
	public String toText(List<E> treeBranch) {
		StringBuilder builder = new StringBuilder();
		if (limit != null && treeBranch.size() <= limit) {
			return builder.toString();
		}
		for (E n : treeBranch) {
			builder.append(n + " <---");
		}
		builder.append("\n");
		return builder.toString();
	}

	public Integer getTreeDepth() {
		return treeDepth;
	}

	public Integer getTotalNodeCount() {
		return totalNodeCount;
	}

	public Integer getGraphNodeCount() {
		return graphNodeCount;
	}

	/**
	 * Builds a three-level tree with root 1, so the depth printed is 3.
	 */
	public static void main(String[] args) {
		Node<Integer> n1 = new Node<>(5, null);
		Node<Integer> n2 = new Node<>(6, null);
		Node<Integer> n3 = new Node<>(7, null);
		Node<Integer> n4 = new Node<>(8, null);

		List<Node<Integer>> n5Children = new ArrayList<>();
		n5Children.add(n1);
		n5Children.add(n2);

		Node<Integer> n5 = new Node<>(2, n5Children);

		List<Node<Integer>> n6Children = new ArrayList<>();
		n6Children.add(n3);

		Node<Integer> n6 = new Node<>(3, n6Children);

		List<Node<Integer>> n7Children = new ArrayList<>();
		n7Children.add(n4);
		Node<Integer> n7 = new Node<>(4, n7Children);

		List<Node<Integer>> rootChildren = new ArrayList<>();
		rootChildren.add(n5);
		rootChildren.add(n6);
		rootChildren.add(n7);

		Node<Integer> root = new Node<Integer>(1, rootChildren);

		DepthFirstTraverser<Integer> traverser = new DepthFirstTraverser<>();

		traverser.traverse(root);
		System.out.println("Tree Depth: " + traverser.getTreeDepth());
	}
}
