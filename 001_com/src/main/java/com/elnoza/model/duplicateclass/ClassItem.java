/*
 * Duplicate-class entry pairing a label with an int count, both set and read without checks.
 */
package com.elnoza.model.duplicateclass;

public class ClassItem {
	private String label;
	private int count;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
