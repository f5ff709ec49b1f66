package com.renvalor.heaphero.util;

/**
 * HTML table rows for the heap report.
 */
public class TableBuilder {

	/** A row of two cells; the values go in as they are (they may hold markup). */
	public static String getRow(String name, String value) {
		return "<tr><td>" + (name != null ? name : "") + "</td><td>" + (value != null ? value : "") + "</td></tr>";
	}
}
