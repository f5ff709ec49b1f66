/*
 * Holds one problem's level and description as a plain bean; the no-argument constructor and
 * setters let a JSON mapper fill it, and the other constructor sets both at once.
 */
package com.renvalor.framework.api.pojo;

/**
 * One problem as the API responses carry it (Gson).
 */
public class Problem {

	private ProblemLevel level;
	private String description;

	public Problem() {

	}

	public Problem(ProblemLevel level, String description) {
		this.level = level;
		this.description = description;
	}

	public ProblemLevel getLevel() {
		return level;
	}

	public void setLevel(ProblemLevel level) {
		this.level = level;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
