/*
 * Holds the reason and details of an error, set once by the constructor and only read afterwards.
 */
package com.renvalor.framework.api.entity;

/**
 * Error part of an API answer.
 */
public class Fault {

	private String reason;
	private String details;

	public Fault(String reason, String details) {
		this.reason = reason;
		this.details = details;
	}

	public String getReason() {
		return reason;
	}

	public String getDetails() {
		return details;
	}
}
