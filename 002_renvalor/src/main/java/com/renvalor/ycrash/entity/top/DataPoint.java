package com.renvalor.ycrash.entity.top;

/**
 * One value of a series and the time it was taken.
 */
public class DataPoint<T> {

	private String time;
	private T data;

	public DataPoint(String time, T data) {
		this.time = time;
		this.data = data;
	}

	public String getTime() {
		return time;
	}

	public T getData() {
		return data;
	}
}
