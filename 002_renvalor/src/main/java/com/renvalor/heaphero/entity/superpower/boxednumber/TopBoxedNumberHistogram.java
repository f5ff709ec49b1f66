package com.renvalor.heaphero.entity.superpower.boxednumber;

/**
 * One boxed number class: the memory boxing wastes, its share of the heap and how many objects there are.
 */
public class TopBoxedNumberHistogram {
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
