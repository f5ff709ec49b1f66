package com.renvalor.diamondgc.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Point values for the CanvasJS charts.
 */
public class GraphDataFormatter {

	/**
	 * The time as a JavaScript date, as in "new Date(2024,0,5,10,30,15)" (months count from 0).
	 * A time zone, when given, is the one the fields are read in.
	 */
	public String buildDateString(Calendar calendar, TimeZone timeZone) {
		Calendar cal = calendar;
		if (timeZone != null) {
			cal = Calendar.getInstance(timeZone);
			cal.setTimeInMillis(calendar.getTimeInMillis());
		}
		return "new Date(" + cal.get(Calendar.YEAR) + "," + cal.get(Calendar.MONTH) + "," + cal.get(Calendar.DAY_OF_MONTH)
				+ "," + cal.get(Calendar.HOUR_OF_DAY) + "," + cal.get(Calendar.MINUTE) + "," + cal.get(Calendar.SECOND) + ")";
	}
}
