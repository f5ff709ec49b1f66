package com.renvalor.heaphero.entity.superpower.iitems;

/**
 * One kind of inefficient collection or array of one class: its description, the memory it wastes and the share of the heap.
 */
public class TopInefficientHistogram {
	private String name;
	private String size;
	private String percentage;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getPercentage() {
		return percentage;
	}

	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}
}
