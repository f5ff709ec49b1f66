package com.elnoza.util;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.eclipse.mat.query.IResultTree;

/**
 * Finds a node of a result tree by an id that a predicate computes for each node, searching level
 * by level from the top, so the shallowest match wins. The children callback says how to walk down
 * (by default the tree's own children); a null predicate value never matches.
 */
public class ExoticTreeFinder {
	private final IResultTree tree;
	private Function<Object, List<?>> getChildrenCallback;
	private BiFunction<IResultTree, Object, Integer> predicate;

	public ExoticTreeFinder(IResultTree tree) {
		this.tree = tree;
		this.getChildrenCallback = tree::getChildren;
	}

	public ExoticTreeFinder setGetChildrenCallback(Function<Object, List<?>> getChildrenCallback) {
		this.getChildrenCallback = getChildrenCallback;
		return this;
	}

	public ExoticTreeFinder setPredicate(BiFunction<IResultTree, Object, Integer> predicate) {
		this.predicate = predicate;
		return this;
	}

	/** The children of the matching node, or null when no node matches. */
	public List<?> findChildrenOf(int id) {
		Object node = find(id, null);
		return node != null ? getChildrenCallback.apply(node) : null;
	}

	public Object findTargetParentNode(int id) {
		return find(id, null);
	}

	/**
	 * Like findTargetParentNode; when a package name is given, the matching node's package labels
	 * from the top, joined by dots (e.g. "java.util"), must equal it.
	 */
	public Object findTargetPackageParentNode(int id, String packageName) {
		return find(id, packageName != null && !packageName.trim().isEmpty() ? packageName.trim() : null);
	}

	private Object find(int id, String packageName) {
		Map<Object, String> paths = new IdentityHashMap<>();
		List<Object> level = new ArrayList<>(tree.getElements());
		level.forEach(node -> paths.put(node, Helper.getPackageLabel(node)));
		while (!level.isEmpty()) {
			for (Object node : level) {
				Integer value = predicate.apply(tree, node);
				if (value != null && value == id && (packageName == null || packageName.equals(paths.get(node)))) {
					return node;
				}
			}
			List<Object> next = new ArrayList<>();
			for (Object node : level) {
				List<?> children = getChildrenCallback.apply(node);
				if (children != null) {
					for (Object child : children) {
						next.add(child);
						paths.put(child, joinPath(paths.get(node), Helper.getPackageLabel(child)));
					}
				}
			}
			level = next;
		}
		return null;
	}

	private static String joinPath(String parentPath, String label) {
		if (label == null) {
			return parentPath;
		}
		return parentPath == null ? label : parentPath + "." + label;
	}
}
