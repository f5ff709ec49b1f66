/*
 * Wraps a map from IP address strings to Boolean flags, kept by reference and null until set.
 */
package com.renvalor.entity;

import java.util.Map;

public class NodeLockConfig {
	
	private Map<String, Boolean> ips;
	
	public NodeLockConfig() {
		
	}

	public NodeLockConfig(Map<String, Boolean> ips) {
		this.ips = ips;
	}

	public Map<String, Boolean> getIps() {
		return ips;
	}

	public void setIps(Map<String, Boolean> ips) {
		this.ips = ips;
	}
	
	

}
