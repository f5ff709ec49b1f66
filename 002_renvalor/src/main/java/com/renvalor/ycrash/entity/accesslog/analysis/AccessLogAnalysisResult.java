package com.renvalor.ycrash.entity.accesslog.analysis;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request counts of an access log.
 */
public class AccessLogAnalysisResult {

	private int totalRequests;
	private int errorRequests;
	private long totalBytes;
	private Map<String, Integer> statusCodes = new LinkedHashMap<String, Integer>();
	private Map<String, Integer> urls = new LinkedHashMap<String, Integer>();
	private Map<String, Integer> clients = new LinkedHashMap<String, Integer>();

	public int getTotalRequests() {
		return totalRequests;
	}

	public void setTotalRequests(int totalRequests) {
		this.totalRequests = totalRequests;
	}

	/**
	 * @return the requests answered with a 4xx or 5xx status.
	 */
	public int getErrorRequests() {
		return errorRequests;
	}

	public void setErrorRequests(int errorRequests) {
		this.errorRequests = errorRequests;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	/**
	 * @return requests per status code, most first.
	 */
	public Map<String, Integer> getStatusCodes() {
		return statusCodes;
	}

	/**
	 * @return requests per URL (without its query string), most first.
	 */
	public Map<String, Integer> getUrls() {
		return urls;
	}

	/**
	 * @return requests per client address, most first.
	 */
	public Map<String, Integer> getClients() {
		return clients;
	}
}
