/*
 * Totals kept beside a thread list in Thread: an int count and long retained and shallow heap
 * values, all zero until set.
 */
package com.elnoza.model.thread;

public class Summary {
	private int totalSize;
	private long retainedHeap;
	private long shallowHeap;

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public long getRetainedHeap() {
		return retainedHeap;
	}

	public void setRetainedHeap(long retainedHeap) {
		this.retainedHeap = retainedHeap;
	}

	public long getShallowHeap() {
		return shallowHeap;
	}

	public void setShallowHeap(long shallowHeap) {
		this.shallowHeap = shallowHeap;
	}
}
