/*
 * A read-only entry: the constructor fixes all four values and there are no setters, unlike Slice,
 * which holds the same fields through setters.
 */
package com.elnoza.model.topconsumer;

public class LargeObject {
	private String label;
	private int objectId;
	private double value;
	private String desc;

	public LargeObject(String label, int objectId, double value, String desc) {
		this.label = label;
		this.objectId = objectId;
		this.value = value;
		this.desc = desc;
	}

	public String getLabel() {
		return label;
	}

	public int getObjectId() {
		return objectId;
	}

	public double getValue() {
		return value;
	}

	public String getDesc() {
		return desc;
	}
}
