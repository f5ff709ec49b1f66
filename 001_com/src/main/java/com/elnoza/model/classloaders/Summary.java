/*
 * Totals for a class-loader listing: defined classes, instances and total size. Each is an int
 * with no checks, so a setter accepts any int and no value above Integer.MAX_VALUE can be stored.
 */
package com.elnoza.model.classloaders;

public class Summary {
	private int definedClasses;
	private int numberOfInstances;
	private int totalSize;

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

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}
}
