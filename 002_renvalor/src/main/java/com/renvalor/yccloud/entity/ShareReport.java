/*
 * Holds the four columns of one yc_report_share row behind plain getters and setters, with no
 * checks on the values.
 */
package com.renvalor.yccloud.entity;

/**
 * A row of yc_report_share: an incident report shared with an e-mail address.
 */
public class ShareReport {

	private int shareReportId;
	private int ycReportId;
	private String emailAddress;
	private String sharingType;

	public int getShareReportId() {
		return shareReportId;
	}

	public void setShareReportId(int shareReportId) {
		this.shareReportId = shareReportId;
	}

	public int getYcReportId() {
		return ycReportId;
	}

	public void setYcReportId(int ycReportId) {
		this.ycReportId = ycReportId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getSharingType() {
		return sharingType;
	}

	public void setSharingType(String sharingType) {
		this.sharingType = sharingType;
	}
}
