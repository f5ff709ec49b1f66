package com.renvalor.heaphero.reporter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stamps the web results of a heap dump analysis.
 */
public class WebResponseBuilder {

	public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** The current time in TIMESTAMP_FORMAT. */
	public static String buildTimeStamp() {
		return new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date());
	}
}
