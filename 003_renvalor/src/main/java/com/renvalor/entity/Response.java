package com.renvalor.entity;

/**
 * JSON answer of the web forms (Gson): status, message, and optional results and redirect.
 */
public class Response {

	private boolean status;
	private String message;
	private String results;
	private String redirectTo;

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getResults() {
		return results;
	}

	public void setResults(String results) {
		this.results = results;
	}

	public String getRedirectTo() {
		return redirectTo;
	}

	public void setRedirectTo(String redirectTo) {
		this.redirectTo = redirectTo;
	}
}
