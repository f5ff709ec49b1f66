/*
 * Totals for the direct-byte-buffer listing: a totalSize plus position, limit and capacity
 * figures. Each is a plain int with a getter and a setter that accepts any value unchecked.
 */
package com.elnoza.model.directbytebuffer;

public class Summary {
	private int totalSize;
	private int position;
	private int limit;
	private int capacity;

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}
}
