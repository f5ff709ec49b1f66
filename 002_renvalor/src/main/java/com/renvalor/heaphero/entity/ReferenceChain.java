package com.renvalor.heaphero.entity;

import java.util.List;

/**
 * Who holds a group of problem objects: the objects' class, how many, the memory they waste and
 * its share of the heap, and actualData, the rows of the path from them to their GC root: the
 * first row {class, objects, size, percentage}, then one row {step} per reference towards the
 * root.
 */
public class ReferenceChain {
	private String className;
	private String objects;
	private String size;
	private String percentage;
	public List<String[]> actualData;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getObjects() {
		return objects;
	}

	public void setObjects(String objects) {
		this.objects = objects;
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

	public List<String[]> getActualData() {
		return actualData;
	}
}
