package com.renvalor.heaphero.entity.superpower.ditems;

/**
 * One value held by several objects: the value, the memory its duplicates take, their share of the heap and how many objects hold it.
 */
public class TopDuplicateHistogram {
	private String name;
	private String size;
	private String percentage;
	private String objects;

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

	public String getObjects() {
		return objects;
	}

	public void setObjects(String objects) {
		this.objects = objects;
	}
}
