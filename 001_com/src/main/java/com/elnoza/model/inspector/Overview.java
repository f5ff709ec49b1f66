/*
 * Inspector summary of one object: address, type code, name and class technical name, its own
 * GC-root flag, and its superclass name. It also holds the class and class-loader labels, each
 * with a GC-root flag, the shallow and retained sizes, and GC-root info text. Every field has a
 * plain getter and setter with no checks.
 */
package com.elnoza.model.inspector;

public class Overview {
	private String objectAddress;
	private int objectType;
	private String name;
	/**
	 * iClassTechnicalName and gCRoot start with a lower-case letter, so their accessors are
	 * getiClassTechnicalName, setiClassTechnicalName, isgCRoot and setgCRoot. Callers must use
	 * that exact spelling.
	 */
	private String iClassTechnicalName;
	private boolean gCRoot;
	private String superClassName;
	private String classLabel;
	/**
	 * Three separate flags record whether the object, its class and its class loader are GC roots.
	 * Each defaults to false until it is set.
	 */
	private boolean classGCRoot;
	private String classLoaderLabel;
	private boolean classLoaderGCRoot;
	private long shallowSize;
	private long retainedSize;
	/**
	 * gcRootInfo is free text kept beside the gCRoot flag. Nothing in this class keeps the two
	 * consistent.
	 */
	private String gcRootInfo;

	public String getObjectAddress() {
		return objectAddress;
	}

	public void setObjectAddress(String objectAddress) {
		this.objectAddress = objectAddress;
	}

	public int getObjectType() {
		return objectType;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getiClassTechnicalName() {
		return iClassTechnicalName;
	}

	public void setiClassTechnicalName(String iClassTechnicalName) {
		this.iClassTechnicalName = iClassTechnicalName;
	}

	public boolean isgCRoot() {
		return gCRoot;
	}

	public void setgCRoot(boolean gCRoot) {
		this.gCRoot = gCRoot;
	}

	public String getSuperClassName() {
		return superClassName;
	}

	public void setSuperClassName(String superClassName) {
		this.superClassName = superClassName;
	}

	public String getClassLabel() {
		return classLabel;
	}

	public void setClassLabel(String classLabel) {
		this.classLabel = classLabel;
	}

	public boolean isClassGCRoot() {
		return classGCRoot;
	}

	public void setClassGCRoot(boolean classGCRoot) {
		this.classGCRoot = classGCRoot;
	}

	public String getClassLoaderLabel() {
		return classLoaderLabel;
	}

	public void setClassLoaderLabel(String classLoaderLabel) {
		this.classLoaderLabel = classLoaderLabel;
	}

	public boolean isClassLoaderGCRoot() {
		return classLoaderGCRoot;
	}

	public void setClassLoaderGCRoot(boolean classLoaderGCRoot) {
		this.classLoaderGCRoot = classLoaderGCRoot;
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

	public String getGcRootInfo() {
		return gcRootInfo;
	}

	public void setGcRootInfo(String gcRootInfo) {
		this.gcRootInfo = gcRootInfo;
	}
}
