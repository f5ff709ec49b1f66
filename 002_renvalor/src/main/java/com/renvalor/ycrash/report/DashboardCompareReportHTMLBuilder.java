package com.renvalor.ycrash.report;

/**
 * Builds the cells of the dashboard's report pages.
 */
public class DashboardCompareReportHTMLBuilder {

	/**
	 * What a cell shows when the incident has no value for it.
	 */
	public static final String NO_DATA_CELL = "-";
}
