/*
 * Pairs a Summary with its Item rows. Inside this package the simple name Thread means this class,
 * not java.lang.Thread, which must be written in full.
 */
package com.elnoza.model.thread;

import java.util.List;

public class Thread {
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
