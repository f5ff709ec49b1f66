package com.renvalor.framework;

/**
 * Moments where a visitor meets a limit of the free edition; logged, and offered the enterprise
 * edition where the text suits.
 */
public enum BusinessOppurtunity {

	SESSION_DURATION_LIMITED("the session has ended and the visitor is asked to sign in again");

	public static final String RECOMMEND_ENTERPRISE = "We recommend you to purchase <a href=\"pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads";

	private final String description;

	private BusinessOppurtunity(String description) {
		this.description = description;
	}

	public String logMessage() {
		return "Business opportunity " + name() + ": " + description;
	}
}
