/*
 * One reported heap problem: a free-text description, a Severity of DANGER, WARNING or INFO, and a
 * type string. Severity stays null until it is set.
 */
package com.elnoza.model.heapproblem;

public class Problem {
	private String description;
	private Severity severity;
	private String type;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Severity getSeverity() {
		return severity;
	}

	public void setSeverity(Severity severity) {
		this.severity = severity;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
