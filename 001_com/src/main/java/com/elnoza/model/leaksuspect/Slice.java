/*
 * A labelled numeric value tied to a heap object by id, with a description; its fields are plain
 * and settable, with no logic.
 */
package com.elnoza.model.leaksuspect;

public class Slice {
	private String label;
	private String desc;
	private int objectId;
	/**
	 * A double, so it can hold fractions.
	 */
	private double value;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}
}
