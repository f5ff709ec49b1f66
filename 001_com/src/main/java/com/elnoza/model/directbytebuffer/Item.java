/*
 * One direct-byte-buffer row: an object id and a label, plus position, limit and capacity, the
 * same values the query in DirectByteBufferData selects.
 */
package com.elnoza.model.directbytebuffer;

public class Item {
	private int objectId;
	private String label;
	/**
	 * All three values are plain ints with no checks between them. Nothing here keeps position
	 * within limit or limit within capacity.
	 */
	private int position;
	private int limit;
	private int capacity;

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
