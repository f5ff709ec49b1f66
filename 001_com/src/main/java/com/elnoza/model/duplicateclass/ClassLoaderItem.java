/*
 * One class-loader entry in the duplicate-class data: a label, counts of defined classes and
 * instantiated objects, an object id, a GC-root flag and a suffix. Each has a plain getter and
 * setter.
 */
package com.elnoza.model.duplicateclass;

public class ClassLoaderItem {
	private String label;
	private int definedClassesCount;
	private int instantiatedObjectsCount;
	private int objectId;
	/**
	 * This primitive boolean defaults to false, so an entry whose setter is never called reads as
	 * not a GC root. Its accessors are isGCRoot and setGCRoot.
	 */
	private boolean GCRoot;
	private String suffix;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getDefinedClassesCount() {
		return definedClassesCount;
	}

	public void setDefinedClassesCount(int definedClassesCount) {
		this.definedClassesCount = definedClassesCount;
	}

	public int getInstantiatedObjectsCount() {
		return instantiatedObjectsCount;
	}

	public void setInstantiatedObjectsCount(int instantiatedObjectsCount) {
		this.instantiatedObjectsCount = instantiatedObjectsCount;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public boolean isGCRoot() {
		return GCRoot;
	}

	public void setGCRoot(boolean GCRoot) {
		this.GCRoot = GCRoot;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
}
