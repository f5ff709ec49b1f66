/*
 * Holds a class-loader listing: a Summary of totals plus the per-loader Item rows. Both are set
 * from outside and returned by reference.
 */
package com.elnoza.model.classloaders;

import java.util.List;

public class ClassLoader {
	private Summary summary;
	private List<Item> items;

	public Summary getSummary() {
		return summary;
	}

	public void setSummary(Summary summary) {
		this.summary = summary;
	}

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}
}
