package com.renvalor.heaphero.api.pojo;

/**
 * A class whose objects take much of the heap: its size and share, how many objects, and the problem they make (null when none).
 */
public class ObjectType {
	private String className;
	private String size;
	private String percentage;
	private String objects;
	private String problem;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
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

	public String getProblem() {
		return problem;
	}

	public void setProblem(String problem) {
		this.problem = problem;
	}
}
