/*
 * One row of a class-loader listing, keyed by an int object id, with prefix and label text,
 * defined-class and instance counts, and a classLoader flag. Every field has a plain getter and
 * setter with no checks, so the id and counts may hold any int, including zero or negatives.
 */
package com.elnoza.model.classloaders;

public class Item {
	private int objectId;
	private String prefix;
	private String label;
	private int definedClasses;
	private int numberOfInstances;
	/**
	 * This boolean is read through isClassLoader and defaults to false until setClassLoader is
	 * called.
	 */
	private boolean classLoader;

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getDefinedClasses() {
		return definedClasses;
	}

	public void setDefinedClasses(int definedClasses) {
		this.definedClasses = definedClasses;
	}

	public int getNumberOfInstances() {
		return numberOfInstances;
	}

	public void setNumberOfInstances(int numberOfInstances) {
		this.numberOfInstances = numberOfInstances;
	}

	public boolean isClassLoader() {
		return classLoader;
	}

	public void setClassLoader(boolean classLoader) {
		this.classLoader = classLoader;
	}
}
