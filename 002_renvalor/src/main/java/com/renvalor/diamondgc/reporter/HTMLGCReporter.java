package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.DateFormat;

/**
 * Settings of the GC time charts.
 */
public class HTMLGCReporter {

	/**
	 * The axis label format for a chart spanning noOfHours: time of day up to 12 hours (with
	 * seconds when asked), the day alone beyond 720 hours (30 days), else day and time. A missing
	 * or non-numeric span gives day and time.
	 */
	public static DateFormat getDateFormat(boolean withSeconds, String noOfHours) {
		try {
			int hours = Integer.parseInt(noOfHours);
			if (hours <= 12) {
				return withSeconds ? DateFormat.hh_mm_ss_tt : DateFormat.hh_mm_tt;
			}
			if (hours > 720) {
				return DateFormat.MMM_D_yyyy;
			}
		} catch (NumberFormatException e) {
			// falls back to day and time
		}
		return DateFormat.MMM_D_hh_mm_tt;
	}
}
