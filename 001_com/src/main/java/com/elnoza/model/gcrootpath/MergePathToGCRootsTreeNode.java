/*
 * A mutable node of a merged path-to-GC-roots view. It holds an object id, a type code, a GC-root
 * flag, a class name, a suffix, a refObjects count, and shallow, referenced-shallow and retained
 * heap sizes. It keeps no list of children, so any tree shape has to be held outside this class.
 */
package com.elnoza.model.gcrootpath;

public class MergePathToGCRootsTreeNode {
	private String suffix;
	private int objectId;
	private int objectType;
	/**
	 * The field is spelled with a lower-case g, so its accessors are isgCRoot and setgCRoot, not
	 * the isGCRoot used in other models. Callers must use this exact spelling.
	 */
	private boolean gCRoot;
	private String className;
	private int refObjects;
	private long shallowHeap;
	private long refShallowHeap;
	private long retainedHeap;

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public int getObjectType() {
		return objectType;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public boolean isgCRoot() {
		return gCRoot;
	}

	public void setgCRoot(boolean gCRoot) {
		this.gCRoot = gCRoot;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public int getRefObjects() {
		return refObjects;
	}

	public void setRefObjects(int refObjects) {
		this.refObjects = refObjects;
	}

	public long getShallowHeap() {
		return shallowHeap;
	}

	public void setShallowHeap(long shallowHeap) {
		this.shallowHeap = shallowHeap;
	}

	public long getRefShallowHeap() {
		return refShallowHeap;
	}

	public void setRefShallowHeap(long refShallowHeap) {
		this.refShallowHeap = refShallowHeap;
	}

	public long getRetainedHeap() {
		return retainedHeap;
	}

	public void setRetainedHeap(long retainedHeap) {
		this.retainedHeap = retainedHeap;
	}
}
