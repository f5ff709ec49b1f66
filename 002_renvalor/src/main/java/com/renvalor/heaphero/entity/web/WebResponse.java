package com.renvalor.heaphero.entity.web;

/**
 * The stored result of one web analysis (written next to the dump as JSON): when it was built,
 * and the report of each engine that ran.
 */
public class WebResponse {
	public String timestamp;
	public ReportResponse matReportResponse = new ReportResponse();
	public ReportResponse heapReportResponse = new ReportResponse();

	public String getTimestamp() {
		return timestamp;
	}

	public ReportResponse getMatReportResponse() {
		return matReportResponse;
	}

	public ReportResponse getHeapReportResponse() {
		return heapReportResponse;
	}
}
