/*
 * Holds this package's Summary, not the thread one, together with the UnreachableObjectData rows;
 * both are null until set.
 */
package com.elnoza.model.unreachableobjects;

import java.util.List;

public class UnreachableObject {
	private Summary summary;
	private List<UnreachableObjectData> items;

	public Summary getSummary() {
		return summary;
	}

	public void setSummary(Summary summary) {
		this.summary = summary;
	}

	public List<UnreachableObjectData> getItems() {
		return items;
	}

	public void setItems(List<UnreachableObjectData> items) {
		this.items = items;
	}
}
