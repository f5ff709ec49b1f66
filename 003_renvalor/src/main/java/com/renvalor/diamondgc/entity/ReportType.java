/*
 * Tells reports delivered through the web apart from those delivered through the API, and parses
 * that choice from text without regard to case.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.util.StringUtil;

public enum ReportType {

	WEB("Web"),
	API("API");

	private String displayText;

	public String getDisplayText() {
		return displayText;
	}

	private ReportType(String displayText) {
		this.displayText = displayText;
	}

	/**
	 * Compares against the constant names ignoring case, so "web" and "Api" both match. Any other
	 * text, including text that StringUtil rejects, throws IllegalArgumentException.
	 */
	public static ReportType lineantValueOf(String reportTypeString) {
		if ( !StringUtil.isValid(reportTypeString)) {
			throw new IllegalArgumentException("Invalid Report Type: " + reportTypeString);
		}
		if (reportTypeString.equalsIgnoreCase(WEB.toString())) {
			return WEB;
		}
		if (reportTypeString.equalsIgnoreCase(API.toString())) {
			return API;
		}
		throw new IllegalArgumentException("Invalid Report Type: " + reportTypeString);
	}
	
	/**
	 * Turns lineantValueOf's exception into false, so callers can check text before parsing it.
	 */
	public static boolean isValid(String reportTypeString) {
		if (!StringUtil.isValid(reportTypeString)) {
			return Boolean.FALSE;
		}
		try {
			ReportType.lineantValueOf(reportTypeString);
		}catch (Exception e) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

}
