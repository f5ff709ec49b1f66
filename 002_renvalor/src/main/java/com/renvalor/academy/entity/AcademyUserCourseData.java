/*
 * Plain mutable bean linking one user to one course; ids are 0 and lastUpdated is null until set.
 */
package com.renvalor.academy.entity;

import java.util.Date;

/**
 * A row of ac_user_course: a user's course and its certificate flag.
 */
public class AcademyUserCourseData {

	private int acUserCourseId;
	private int userId;
	private int courseId;
	/**
	 * Defaults to false, so a new row reports the certificate as off until setCertEnabled(true) is
	 * called.
	 */
	private boolean certEnabled;
	private Date lastUpdated;

	public void setAcUserCourseId(int acUserCourseId) {
		this.acUserCourseId = acUserCourseId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getCourseId() {
		return courseId;
	}

	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public boolean isCertEnabled() {
		return certEnabled;
	}

	public void setCertEnabled(boolean certEnabled) {
		this.certEnabled = certEnabled;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
