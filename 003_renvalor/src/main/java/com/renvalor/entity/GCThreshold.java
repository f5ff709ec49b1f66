/*
 * Pairs a user id with a pause-time limit and a throughput limit. The fields are primitive floats,
 * so an unset limit reads as 0, not null, unlike the Float figures in GCReport.
 */
package com.renvalor.entity;

public class GCThreshold {
	private int userId;
	private float pauseTimeLimit;
	private float throughputLimit;
	
	public GCThreshold() {
		
	}
	
	public GCThreshold(int userId, float pauseTimeLimit, float throughputLimit) {
		this.userId = userId;
		this.pauseTimeLimit = pauseTimeLimit;
		this.throughputLimit = throughputLimit;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public float getPauseTimeLimit() {
		return pauseTimeLimit;
	}
	public void setPauseTimeLimit(float pauseTimeLimit) {
		this.pauseTimeLimit = pauseTimeLimit;
	}
	public float getThroughputLimit() {
		return throughputLimit;
	}
	public void setThroughputLimit(float throughputLimit) {
		this.throughputLimit = throughputLimit;
	}

}
