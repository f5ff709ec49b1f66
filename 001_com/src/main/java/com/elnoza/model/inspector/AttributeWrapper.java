/*
 * Attribute Fields of an inspected object, with records and totalRecords counts, a status flag and
 * a message. Both counts are set separately from the list, so nothing here ties either count to
 * the list's size.
 */
package com.elnoza.model.inspector;

import java.util.List;

public class AttributeWrapper {
	private List<Field> attributes;
	private int records;
	private int totalRecords;
	private boolean status;
	private String message;

	public List<Field> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<Field> attributes) {
		this.attributes = attributes;
	}

	public int getRecords() {
		return records;
	}

	public void setRecords(int records) {
		this.records = records;
	}

	public int getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
