/*
 * Builds an incident id for user errors: the log4j ThreadContext "txnId" when valid, otherwise a
 * local timestamp plus a process-wide counter.
 */
package com.renvalor.util;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.ThreadContext;

public class BaseUserErrorUtil {

	public static String getIncidentId() {
		String txnId = ThreadContext.get("txnId");
		if(StringUtil.isValid(txnId)) return txnId;
		// The counter starts at zero, so the first fallback id ends in "_1"; atomic increments
		// keep ids from one second distinct across threads.
		return String.valueOf(buildDateString() + "_" + incidentId.incrementAndGet());
	}
	
	private static AtomicInteger incidentId = new AtomicInteger();

	public static String buildDateString() {
		Calendar when = Calendar.getInstance();
		StringBuilder dateString = new StringBuilder();
		// Fields are appended without zero padding, so the string's length varies.
		dateString.append(when.get(Calendar.YEAR))
		          .append(when.get(Calendar.MONTH) + 1)
		          .append(when.get(Calendar.DAY_OF_MONTH))
		          .append(when.get(Calendar.HOUR_OF_DAY))
		          .append(when.get(Calendar.MINUTE))
		          .append(when.get(Calendar.SECOND));
		return dateString.toString();
	}
}
