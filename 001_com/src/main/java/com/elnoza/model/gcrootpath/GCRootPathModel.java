/*
 * Result of a paths-to-GC-roots query: a count, a hasMore flag and the root node of the merged
 * path tree. The tree stays null until it is set.
 */
package com.elnoza.model.gcrootpath;

public class GCRootPathModel {
	private int count;
	private boolean hasMore;
	private GCRootPathNodeModel tree;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public GCRootPathNodeModel getTree() {
		return tree;
	}

	public void setTree(GCRootPathNodeModel tree) {
		this.tree = tree;
	}
}
