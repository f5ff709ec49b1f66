/*
 * Holds one api_access row as mutable fields with plain getters and setters. BaseAPIServlet treats
 * a key as authorized when APIAccessDAO returns such an object for it.
 */
package com.renvalor.common.entity;

/**
 * A row of api_access: a user's API key and its rate limit.
 */
public class APIAccessData {

	private int userId;
	private String apiKey;
	/**
	 * Together with timePeriod this is the rate limit; nothing in this class checks or enforces
	 * either value.
	 */
	private int maxCount;
	private int timePeriod;
	private String IP;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public int getTimePeriod() {
		return timePeriod;
	}

	public void setTimePeriod(int timePeriod) {
		this.timePeriod = timePeriod;
	}

	public String getIP() {
		return IP;
	}

	public void setIP(String IP) {
		this.IP = IP;
	}
}
