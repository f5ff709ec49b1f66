/*
 * Mutable record of one report: owner and id, file name and path, report type and status, issue
 * and thread counts, origin, two timestamps, an active flag and tags, all exposed through plain
 * getters and setters with no validation or derived values.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.framework.entity.ReportStatus;

import java.util.Date;

public class FTReport {

	/**
	 * Plain int ids are 0 after the no-argument constructor, so a 0 cannot be told apart from a
	 * value that was never set.
	 */
	private int id;
	private int userId;
	private String oFileName;
	private String filePath;
	private ReportType reportType;
	private ReportStatus status;
	/**
	 * The four counts accept any int, including negatives; nothing here checks them against each
	 * other.
	 */
	private int problems;
	private int threadCount;
	private int threadGroups;
	private int threadDumps;
	private String origin;
	/**
	 * Both Date fields are stored and returned by reference, so a caller that mutates a returned
	 * Date changes this object's state.
	 */
	private Date lastUpdated;
	private Date uploadedDate;
	/**
	 * Boxed, so it can be null as well as true or false; unboxing a null value throws
	 * NullPointerException.
	 */
	private Boolean reportActive;
	private String tags;

	/**
	 * Parameters type and reportStatus fill reportType and status; the four int counts sit next to
	 * each other, so swapped arguments compile without error.
	 */
	public FTReport(int id, int userId, String oFileName, String filePath, ReportType type, ReportStatus reportStatus,
			int problems, int threadCount, int threadGroups, int threadDumps, String origin, Date lastUpdated,
			Date uploadedDate, Boolean reportActive, String tags) {
		this.id = id;
		this.userId = userId;
		this.oFileName = oFileName;
		this.filePath = filePath;
		this.reportType = type;
		this.status = reportStatus;
		this.problems = problems;
		this.threadCount = threadCount;
		this.threadGroups = threadGroups;
		this.threadDumps = threadDumps;
		this.origin = origin;
		this.lastUpdated = lastUpdated;
		this.uploadedDate = uploadedDate;
		this.reportActive = reportActive;
		this.tags = tags;
	}

	/**
	 * Leaves every int at 0 and every object field null until setters run.
	 */
	public FTReport() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int UserId) {
		this.userId = UserId;
	}

	public String getoFileName() {
		return oFileName;
	}

	public void setoFileName(String oFileName) {
		this.oFileName = oFileName;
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

	public void setReportType(ReportType type) {
		this.reportType = type;
	}

	public ReportStatus getStatus() {
		return status;
	}

	public void setStatus(ReportStatus st) {
		this.status = st;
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

	public int getProblems() {
		return problems;
	}

	public void setProblems(int problems) {
		this.problems = problems;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public int getThreadGroups() {
		return threadGroups;
	}

	public void setThreadGroups(int threadGroups) {
		this.threadGroups = threadGroups;
	}

	public int getThreadDumps() {
		return threadDumps;
	}

	public void setThreadDumps(int threadDumps) {
		this.threadDumps = threadDumps;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public Boolean getReportActive() {
		return reportActive;
	}

	public void setReportActive(Boolean reportActive) {
		this.reportActive = reportActive;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

}
