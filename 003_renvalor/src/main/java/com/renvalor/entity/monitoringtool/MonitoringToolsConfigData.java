/*
 * Holds five string settings given to the constructor. Port and protocol have setters and can
 * change later; the API key, auth token and URL have only getters, so they stay as constructed.
 */
package com.renvalor.entity.monitoringtool;

/**
 * monitoring-tools.json (Gson, by field name).
 */
public class MonitoringToolsConfigData {

	/**
	 * Kept as a string, not a number, so any parsing or range check happens wherever the value is
	 * used.
	 */
	private String ycAgentPort;
	private String ycAgentProtocol;
	private String apiKey;
	private String authToken;
	private String apiUrl;

	public MonitoringToolsConfigData(String ycAgentPort, String ycAgentProtocol, String apiKey, String authToken,
			String apiUrl) {
		this.ycAgentPort = ycAgentPort;
		this.ycAgentProtocol = ycAgentProtocol;
		this.apiKey = apiKey;
		this.authToken = authToken;
		this.apiUrl = apiUrl;
	}

	public String getYcAgentPort() {
		return ycAgentPort;
	}

	public void setYcAgentPort(String ycAgentPort) {
		this.ycAgentPort = ycAgentPort;
	}

	public String getYcAgentProtocol() {
		return ycAgentProtocol;
	}

	public void setYcAgentProtocol(String ycAgentProtocol) {
		this.ycAgentProtocol = ycAgentProtocol;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getAuthToken() {
		return authToken;
	}

	public String getApiUrl() {
		return apiUrl;
	}
}
