package com.renvalor.ycrash.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A ping transcript: the host pinged, the round-trip time of each reply and the errors reported.
 */
public class PingData {

	private String header;
	private List<String> times = new ArrayList<String>();
	private List<String> pingErrors = new ArrayList<String>();
	private List<Integer> rcaReportPingItems;

	/**
	 * @return the host named on the first line (PING host / Pinging host), or null.
	 */
	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * @return the reply times as printed, as in "0.045 ms".
	 */
	public List<String> getTimes() {
		return times;
	}

	public List<String> getPingErrors() {
		return pingErrors;
	}

	public List<Integer> getRcaReportPingItems() {
		return rcaReportPingItems;
	}

	public void setRcaReportPingItems(List<Integer> rcaReportPingItems) {
		this.rcaReportPingItems = rcaReportPingItems;
	}
}
