package com.elnoza.model.gcrootpath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A node of the merged paths from one object to GC roots; the origin is the tree's root and each
 * child is one step closer to a GC root.
 */
public class GCRootPathNodeModel {
	/**
	 * References left out of paths to GC roots, as "class:field,field"; the class's subclasses are
	 * left out too.
	 */
	public static final List<String> EXCLUDES = Arrays.asList("java.lang.ref.Reference:referent");

	private boolean origin;
	private int objectId;
	private String label;
	private String suffix;
	private boolean GCRoot;
	private int objectType;
	private long shallowSize;
	private long retainedSize;
	private String prefix;
	private List<GCRootPathNodeModel> children = new ArrayList<>();

	/** The child for this object, or null. */
	public GCRootPathNodeModel getChild(int objectId) {
		return children.stream().filter(c -> c.objectId == objectId).findFirst().orElse(null);
	}

	public void addChild(GCRootPathNodeModel child) {
		children.add(child);
	}

	public boolean isOrigin() {
		return origin;
	}

	public void setOrigin(boolean origin) {
		this.origin = origin;
	}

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

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public boolean isGCRoot() {
		return GCRoot;
	}

	public void setGCRoot(boolean GCRoot) {
		this.GCRoot = GCRoot;
	}

	public int getObjectType() {
		return objectType;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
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

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public List<GCRootPathNodeModel> getChildren() {
		return children;
	}
}
