package com.renvalor.fastthread.entity;

import com.renvalor.framework.entity.Severity;

/**
 * One finding. The counter numbers it within its ProblemPrinter; the texts are: inline
 * (description), header list (headerDescription), details, API and yCrash header.
 */
public class ProblemCountDescription {

	private Severity severity;
	private Pattern pattern;
	private Integer counter;
	private int processErrorCounter;
	private String description;
	private String headerDescription;
	private String detailedDescription;
	private String apiDescription;
	private String ycHeaderDescription;

	public ProblemCountDescription(Severity severity, Pattern pattern, Integer counter) {
		this.severity = severity;
		this.pattern = pattern;
		this.counter = counter;
	}

	public Severity getSeverity() {
		return severity;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public int getCounter() {
		return counter;
	}

	/**
	 * The number of the finding among one process's findings, used as the element id in the
	 * device reports.
	 */
	public int getProcessErrorCounter() {
		return processErrorCounter;
	}

	public void setProcessErrorCounter(int processErrorCounter) {
		this.processErrorCounter = processErrorCounter;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHeaderDescription() {
		return headerDescription;
	}

	public void setHeaderDescription(String headerDescription) {
		this.headerDescription = headerDescription;
	}

	public String getDetailedDescription() {
		return detailedDescription;
	}

	public void setDetailedDescription(String detailedDescription) {
		this.detailedDescription = detailedDescription;
	}

	public String getApiDescription() {
		return apiDescription;
	}

	public void setApiDescription(String apiDescription) {
		this.apiDescription = apiDescription;
	}

	public String getYCHeaderDescription() {
		return ycHeaderDescription;
	}

	public void setYCHeaderDescription(String ycHeaderDescription) {
		this.ycHeaderDescription = ycHeaderDescription;
	}
}
