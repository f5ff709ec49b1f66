package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.superpower.stats.BadContainerStats;

/**
 * Words for the inefficient collections and arrays of the heap report.
 */
public class OnewayReferenceChainHTMLBuilder {

	/**
	 * What the containers of a kind are, to follow "n% of &lt;class&gt;", e.g. "are empty".
	 */
	public static String toHistogramSummaryString(BadContainerStats.Kind kind) {
		switch (kind) {
		case EMPTY:
			return "are empty";
		case ZERO_LENGTH:
			return "are of length 0";
		case SPARSE:
			return "are sparse (less than half of their slots used)";
		default:
			return "";
		}
	}
}
