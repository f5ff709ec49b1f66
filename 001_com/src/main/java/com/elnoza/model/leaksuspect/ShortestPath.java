/*
 * One node of a reference path tree. Helper.buildShortestPath fills it from a path tree row and
 * then builds each child the same way, so every node holds its whole subtree.
 */
package com.elnoza.model.leaksuspect;

import java.util.List;

public class ShortestPath {
	private int objectId;
	private String label;
	/**
	 * The field or array slot by which the parent node refers to this object. buildShortestPath
	 * leaves it null on the top node and sets "" when the lookup throws.
	 */
	private String prefix;
	/**
	 * The GC root kinds of the object, as Helper.getSuffix gives them; null when the object is no
	 * root or cannot be read.
	 */
	private String suffix;
	private long shallowSize;
	private long retainedSize;
	/**
	 * buildShortestPath sets an empty list, not null, for a leaf.
	 */
	private List<ShortestPath> children;

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public long getShallowSize() {
		return shallowSize;
	}

	public void setShallowSize(long shallowSize) {
		this.shallowSize = shallowSize;
	}

	public long getRetainedSize() {
		return retainedSize;
	}

	public void setRetainedSize(long retainedSize) {
		this.retainedSize = retainedSize;
	}

	public List<ShortestPath> getChildren() {
		return children;
	}

	public void setChildren(List<ShortestPath> children) {
		this.children = children;
	}
}
