package com.renvalor.ycrash.report;

import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;

/**
 * Names an incident on the dashboard calendar.
 */
public class DashboardCalendarHTMLBuilder {

	/**
	 * @return the host the incident came from: the metadata's host name, else the device folder
	 */
	public static String computeDeviceName(Incident incident) {
		String hostName = incident.hostName();
		return hostName != null ? hostName : "";
	}

	/**
	 * @return the name its report link shows (the app name, else the device name), or null when
	 *         the incident has no report to link to
	 */
	public static StringBuilder computeReportName(Incident incident) {
		if (!StringUtil.isValid(incident.getIncidentURL())) {
			return null;
		}
		return new StringBuilder(StringUtil.isValid(incident.appName()) ? incident.appName() : computeDeviceName(incident));
	}
}
