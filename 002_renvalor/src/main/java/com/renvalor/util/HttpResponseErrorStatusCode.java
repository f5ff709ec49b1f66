/*
 * Maps a status code name such as "SC_404" to its message. getErrorMessage matches names ignoring
 * case and returns null when none match.
 */
package com.renvalor.util;

public enum HttpResponseErrorStatusCode {
	SC_404("Sorry, The Page you are looking for doesn't exist!");
	
	
	HttpResponseErrorStatusCode(String errorMessage){
		this.errorMessage = errorMessage;
	}
	
	private String errorMessage;
	
	public static String getErrorMessage(String statusCode) {
		
		for(HttpResponseErrorStatusCode sc : values()) {
			if(statusCode.equalsIgnoreCase(sc.name())) {
				return sc.errorMessage;
			}
		}
		
		return null;
	}
}
