/*
 * Plain mutable bean: a new instance has courseId and price at 0 and title and description null
 * until the setters run.
 */
package com.renvalor.academy.entity;

/**
 * A row of ac_course.
 */
public class AcademyCourseData {

	private int courseId;
	private String title;
	private String description;
	/**
	 * A whole number with no range check here.
	 */
	private int price;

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

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}
}
