package com.renvalor.ycrash.entity.m3;

/**
 * One action of the M3 action history: the action text ("capture 1234"), when it was taken
 * (yyyy-MM-ddTHH-mm-ss) and its reasons, comma-separated.
 */
public class M3Action {

	private String action;
	private String timestamp;
	private String reasons;

	public M3Action(String action, String timestamp, String reasons) {
		this.action = action;
		this.timestamp = timestamp;
		this.reasons = reasons;
	}

	public String getAction() {
		return action;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getReasons() {
		return reasons;
	}
}
