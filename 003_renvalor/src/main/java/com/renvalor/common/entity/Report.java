/*
 * A plain mutable bean with one getter and one setter per field and no validation or logic.
 * Subclasses add their own fields on top of these.
 */
package com.renvalor.common.entity;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.framework.entity.ReportStatus;

import java.util.Date;

/**
 * Fields every stored analysis report has (GCReport extends it).
 */
public class Report {

	/**
	 * An int, so a Report that has not been stored or loaded yet has id 0.
	 */
	private int id;
	private int userId;
	private String fileName;
	private String filePath;
	private ReportType reportType;
	private ReportStatus status;
	private String origin;
	/**
	 * The getters and setters pass Date references through unchanged, so a caller that mutates a
	 * returned Date changes this report too.
	 */
	private Date lastUpdated;
	private Date uploadedDate;
	/**
	 * Defaults to false on a new Report until setReportActive is called.
	 */
	private boolean reportActive;
	private String tags;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public ReportType getReportType() {
		return reportType;
	}

	public void setReportType(ReportType reportType) {
		this.reportType = reportType;
	}

	public ReportStatus getStatus() {
		return status;
	}

	public void setStatus(ReportStatus status) {
		this.status = status;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public Date getUploadedDate() {
		return uploadedDate;
	}

	public void setUploadedDate(Date uploadedDate) {
		this.uploadedDate = uploadedDate;
	}

	public boolean isReportActive() {
		return reportActive;
	}

	public void setReportActive(boolean reportActive) {
		this.reportActive = reportActive;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}
}
