package com.renvalor.heaphero.entity.superpower.objectheader;

/**
 * One class: the memory its objects' headers take, their share of the heap, how many objects and their average size.
 */
public class TopObjectHeader {
	private String name;
	private String size;
	private String percentage;
	private String objects;
	private String avgObjectSize;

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

	public String getAvgObjectSize() {
		return avgObjectSize;
	}

	public void setAvgObjectSize(String avgObjectSize) {
		this.avgObjectSize = avgObjectSize;
	}
}
