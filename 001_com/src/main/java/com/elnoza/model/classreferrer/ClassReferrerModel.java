/*
 * One row of a class-referrer listing: a label, an object count, a long shallow size and a type
 * string, plus the ids below.
 */
package com.elnoza.model.classreferrer;

public class ClassReferrerModel {
	private String label;
	private int objects;
	private long shallowSize;
	/**
	 * objectId holds one id, while objectIds holds an array of ids. The setter stores the array
	 * reference itself and the getter hands back that same array, so changes a caller makes to it
	 * show in this object.
	 */
	private int objectId;
	private int[] objectIds;
	private String type;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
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

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public int[] getObjectIds() {
		return objectIds;
	}

	public void setObjectIds(int[] objectIds) {
		this.objectIds = objectIds;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
