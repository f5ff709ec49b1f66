// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.report;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Formats sizes as shares of the heap (all objects' sizes) and values for display. */
public class NumFormatter {
	public static final int MAX_VALUE_LENGTH = 140;
	private final long totalSize;

	public NumFormatter(long totalSize) {
		this.totalSize = totalSize;
	}

	/** Share of the heap in percent, 0 for an empty heap. */
	public double percentDouble(long size) {
		return totalSize > 0 ? size * 100.0 / totalSize : 0;
	}

	/** Share of the heap with at most one decimal, e.g. "12.3%" or "0%". */
	public String percentText(long size) {
		return percent(percentDouble(size));
	}

	public static String percent(double value) {
		return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(value) + "%";
	}

	/** Bytes in the largest unit that keeps a whole part, e.g. "1.5 KB". */
	public String sizeText(long bytes) {
		String[] units = { "bytes", "KB", "MB", "GB", "TB" };
		double value = bytes;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value) + " " + units[unit];
	}

	/** The value cut to MAX_VALUE_LENGTH characters, then ending in "...". */
	public String objectAsString(String value) {
		if (value == null || value.length() <= MAX_VALUE_LENGTH) {
			return value;
		}
		return value.substring(0, MAX_VALUE_LENGTH) + "...";
	}
}
