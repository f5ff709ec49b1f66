/*
 * Plain mutable bean for one user's progress on one video of a course; it stores whatever the
 * setters are given, with ids at 0 and references null until set.
 */
package com.renvalor.academy.entity;

import java.util.Date;

/**
 * A row of ac_course_tracker: how far a user has watched a video.
 */
public class AcademyCourseTrackerData {

	private int courseTrackerId;
	private int userId;
	private int courseId;
	private int videoId;
	private VideoStatus videoStatus;
	/**
	 * Progress is kept as text, so no parsing or range check happens here; the string that is set
	 * is the one returned.
	 */
	private String videoTimestamp;
	private Date lastUpdated;

	public void setCourseTrackerId(int courseTrackerId) {
		this.courseTrackerId = courseTrackerId;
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

	public int getVideoId() {
		return videoId;
	}

	public void setVideoId(int videoId) {
		this.videoId = videoId;
	}

	public VideoStatus getVideoStatus() {
		return videoStatus;
	}

	public void setVideoStatus(VideoStatus videoStatus) {
		this.videoStatus = videoStatus;
	}

	public String getVideoTimestamp() {
		return videoTimestamp;
	}

	public void setVideoTimestamp(String videoTimestamp) {
		this.videoTimestamp = videoTimestamp;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
