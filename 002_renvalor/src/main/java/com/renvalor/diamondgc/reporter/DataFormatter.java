package com.renvalor.diamondgc.reporter;

import com.renvalor.util.StringUtil;

/**
 * Number and time formatting for the reports.
 */
public class DataFormatter {

	/**
	 * Rounds to two decimals, half up.
	 */
	public static float decimalFormat(float value) {
		return Math.round(value * 100) / 100f;
	}

	public static double decimalFormat(double value) {
		return Math.round(value * 100) / 100d;
	}

	/**
	 * A top TIME+ value in ms: "mm:ss.hh" as in "1:02.50" gives 62500, and "hh:mm:ss" also
	 * parses. Blank or unparsable text gives 0.
	 */
	public static double topFormatTimeInMs(String duration) {
		if (!StringUtil.isValid(duration)) {
			return 0;
		}
		try {
			double seconds = 0;
			for (String part : duration.trim().split(":")) {
				seconds = seconds * 60 + Double.parseDouble(part);
			}
			return seconds * 1000;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * A duration in ms as its two largest units, as in 62500 giving "1 min 2 sec" and 450 giving
	 * "450 ms".
	 */
	public static String prettyTime(double timeInMs) {
		if (timeInMs < 1000) {
			return decimalFormat(timeInMs) + " ms";
		}
		long seconds = (long) (timeInMs / 1000);
		long[] values = { seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60 };
		String[] units = { " day", " hr", " min", " sec" };
		StringBuilder builder = new StringBuilder();
		for (int i = 0, shown = 0; i < values.length && shown < 2; i++) {
			if (values[i] > 0 || shown > 0) {
				if (values[i] > 0) {
					builder.append(builder.length() > 0 ? " " : "").append(values[i]).append(units[i]);
				}
				shown++;
			}
		}
		return builder.toString();
	}
}
