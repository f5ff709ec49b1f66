/*
 * Totals for the unreachable-objects list: two int counts and a long shallow size. It shares its
 * simple name with the thread package's Summary, so code that uses both must qualify one.
 */
package com.elnoza.model.unreachableobjects;

public class Summary {
	private int totalSize;
	private int objects;
	private long shallowSize;

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public int getObjects() {
		return objects;
	}

	public void setObjects(int objects) {
		this.objects = objects;
	}

	public long getShallowSize() {
		return shallowSize;
	}

	public void setShallowSize(long shallowSize) {
		this.shallowSize = shallowSize;
	}
}
