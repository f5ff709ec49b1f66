/*
 * Plain mutable bean for one video of a course; values are stored as given, with numbers at 0 and
 * references null until set.
 */
package com.renvalor.academy.entity;

import java.util.Date;

/**
 * A row of ac_video; selectAllByCourse adds the user's tracker row.
 */
public class AcademyVideoData {

	private int videoId;
	private int courseId;
	private String title;
	private String description;
	private String url;
	private String thumbnail;
	/**
	 * A whole number, 0 until set; its unit is not fixed here.
	 */
	private int totalDuration;
	private String presenter;
	private Date lastUpdated;
	/**
	 * The nested tracker row for the user, which holds the video's status and timestamp; it stays
	 * null unless a caller sets it, so readers must allow for a missing tracker.
	 */
	private AcademyCourseTrackerData trackerData;

	public void setVideoId(int videoId) {
		this.videoId = videoId;
	}

	public int getCourseId() {
		return courseId;
	}

	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setTotalDuration(int totalDuration) {
		this.totalDuration = totalDuration;
	}

	public void setPresenter(String presenter) {
		this.presenter = presenter;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public void setTrackerData(AcademyCourseTrackerData trackerData) {
		this.trackerData = trackerData;
	}
}
