/*
 * A plain holder for one artifact's findings: the artifact type plus its danger and warning
 * statements. It keeps exactly what is set and has no defaults, so each field, either list
 * included, is null until it is set.
 */
package com.renvalor.ycrash.entity;

import java.util.List;

/**
 * The findings of one device artifact, as stored (Gson) in the incident's device-rca.txt.
 */
public class DeviceRCA {

	private YCrashDataType reportType;
	private List<String> dangerStatements;
	private List<String> warningStatements;

	public YCrashDataType getReportType() {
		return reportType;
	}

	public void setReportType(YCrashDataType reportType) {
		this.reportType = reportType;
	}

	public List<String> getDangerStatements() {
		return dangerStatements;
	}

	public void setDangerStatements(List<String> dangerStatements) {
		this.dangerStatements = dangerStatements;
	}

	public List<String> getWarningStatements() {
		return warningStatements;
	}

	public void setWarningStatements(List<String> warningStatements) {
		this.warningStatements = warningStatements;
	}
}
