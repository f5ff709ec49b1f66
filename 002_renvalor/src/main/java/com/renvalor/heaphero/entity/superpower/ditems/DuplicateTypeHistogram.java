package com.renvalor.heaphero.entity.superpower.ditems;

/**
 * One class with duplicate objects: the memory they waste, its share of the heap and how many objects are duplicates.
 */
public class DuplicateTypeHistogram {
	private String name;
	private String size;
	private String percentage;
	private String duplicateCount;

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

	public String getDuplicateCount() {
		return duplicateCount;
	}

	public void setDuplicateCount(String duplicateCount) {
		this.duplicateCount = duplicateCount;
	}
}
