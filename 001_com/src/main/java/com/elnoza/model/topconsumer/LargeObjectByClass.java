/*
 * A class name with its shallow and retained heap as long values, settable one by one; the name
 * stays null and the sizes zero until set.
 */
package com.elnoza.model.topconsumer;

public class LargeObjectByClass {
	private String className;
	private long shallowHeap;
	private long retainedHeap;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public long getShallowHeap() {
		return shallowHeap;
	}

	public void setShallowHeap(long shallowHeap) {
		this.shallowHeap = shallowHeap;
	}

	public long getRetainedHeap() {
		return retainedHeap;
	}

	public void setRetainedHeap(long retainedHeap) {
		this.retainedHeap = retainedHeap;
	}
}
