package com.renvalor.ycrash.entity.top;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One value of a series and the time it was taken.
 */
public class DataPoint<T> {

	private Date timestamp;
	private String time;
	private T data;

	public DataPoint(String time, T data) {
		this.time = time;
		this.data = data;
	}

	/**
	 * The time becomes the timestamp's time of day, as in "10:15:02" (null for a null timestamp).
	 */
	public DataPoint(Date timestamp, T data) {
		this(timestamp, timestamp != null ? new SimpleDateFormat("HH:mm:ss").format(timestamp) : null, data);
	}

	public DataPoint(Date timestamp, String time, T data) {
		this.timestamp = timestamp;
		this.time = time;
		this.data = data;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getTime() {
		return time;
	}

	public T getData() {
		return data;
	}
}
