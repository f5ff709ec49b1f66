/*
 * Renders heap-dump sub-report data as HTML fragments and formats raw JVM heap sizes for display.
 * Each builder emits rows or list items without an enclosing table or list element, and returns a
 * fixed "No Data Found" fragment when its input is null or empty. Building errors are logged
 * rather than thrown, so a builder returns whatever it had appended before the error.
 * buildFormattedHeapStats returns null instead, and isHDSubDataValid reports whether any of the
 * four sections holds data.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.entity.FormattedJVMHeapStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.reporter.HeapStatsHTMLBuilder;
import com.renvalor.heaphero.entity.ObjectStatistics;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.heap.HDSub;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDSubHTMLBuilder {

	private static final Logger s_logger = LogManager.getLogger(HDSubHTMLBuilder.class);

	/**
	 * Emits one row per map entry, in the map's iteration order, with a Key cell and a Value cell
	 * that each carry a tooltip heading; key and value are HTML-escaped, and a null value prints
	 * as "null".
	 */
	public static String buildSystemProperties(Map<String, String> systemProperties) {
		StringBuilder builder = new StringBuilder();
		if(systemProperties == null || systemProperties.isEmpty()) {
			// The empty case is a bare cell spanning the two columns, not wrapped in a tr element.
			return builder.append("<td colspan=\"2\">No Data Found</td>").toString();
		}
		try {
			for(Map.Entry<String, String> sysProperty : systemProperties.entrySet()) {
				builder.append("<tr class=\"item\">").append("<td>")
						.append("<p class=\"cell-heading\">").append("Key")
						.append("<span class=\"info-tooltip\">").append("<span class=\"tooltip-marker tooltip-trigger\" " +
								"aria-describedby=\"tooltip\"></span>").append("<span class=\"tooltip\" role=\"tooltip\">")
						.append("Key of the System property").append("</span></span></p>")
						.append("<div class=\"cell-content\">").append(escapeHtml(sysProperty.getKey())).append("</div>")
						.append("</td>").append("<td>").append("<p class=\"cell-heading\">").append("Value")
						.append("<span class=\"info-tooltip\">").append("<span class=\"tooltip-marker tooltip-trigger\" " +
								"aria-describedby=\"tooltip\"></span>").append("<span class=\"tooltip\" role=\"tooltip\">")
						.append("Value of the System property").append("</span></span></p>")
						.append("<div class=\"cell-content\">").append(escapeHtml(sysProperty.getValue())).append("</div>")
						.append("</td>").append("</tr>");
			}
		} catch (Exception e) {
			// Rows appended before the failure are kept, since the builder is returned after the
			// catch.
			s_logger.error("Failed to build HDSub system properties table: " +
					ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}

	/**
	 * Emits four cells per entry: escaped class name, percentage, size and instance count. The
	 * percentage is used twice, raw as the CSS width of the bar and through
	 * DataFormatter.decimalFormat for the label, so 42.5 gives a bar 42.5% wide; size goes through
	 * BytesFormatter.toString and the count is appended as is.
	 */
	public static String buildHeapHistogram(List<ObjectStatistics> objStats) {
		StringBuilder builder = new StringBuilder();
		if(objStats == null || objStats.isEmpty()) {
			// Spans the four histogram columns.
			return builder.append("<td colspan=\"4\">No Data Found</td>").toString();
		}
		try {
			for(ObjectStatistics objStat : objStats) {
				builder.append("<tr class=\"item\">").append("<td>")
						.append("<p class=\"cell-heading\">").append("Name")
						.append("<span class=\"info-tooltip\">").append("<span class=\"tooltip-marker tooltip-trigger\" " +
								"aria-describedby=\"tooltip\"></span>").append("<span class=\"tooltip\" role=\"tooltip\">")
						.append("Name of the class that is occupying memory").append("</span></span></p>")
						.append("<div class=\"cell-content\">").append(escapeHtml(objStat.getClassName())).append("</div>")
						.append("</td>").append("<td>").append("<p class=\"cell-heading\">").append("Percentage")
						.append("<span class=\"info-tooltip\">").append("<span class=\"tooltip-marker tooltip-trigger\" " +
								"aria-describedby=\"tooltip\"></span>").append("<span class=\"tooltip\" " +
										"role=\"tooltip\">").append("Percentage of the memory occupied by the class")
						.append("</span></span></p>").append("<div class=\"cell-content\">")
						.append("<div class=\"util\"><div class=\"progress\">")
						.append("<div class=\"progress-bar d-h12\">")
						.append("<div class=\"progress-info\" style=\"width: " + objStat.getPercentage() + "%\">")
						.append("<span class=\"progress-made\"></span>\n")
						.append("</div>").append("</div>").append("</div>")
						.append("<p>" + DataFormatter.decimalFormat(objStat.getPercentage()) + "%</p>")
						.append("</div>").append("</div>").append("</td>").append("<td>")
						.append("<p class=\"cell-heading\">").append("Size")
						.append("<span class=\"info-tooltip\">").append("<span class=\"tooltip-marker tooltip-trigger\" " +
								"aria-describedby=\"tooltip\"></span>").append("<span class=\"tooltip\" role=\"tooltip\">")
						.append("Size of the memory occupied by the class").append("</span></span></p>")
						.append("<div class=\"cell-content\">").append(BytesFormatter.toString(objStat.getSize()))
						.append("</div>").append("</td>").append("<td>").append("<p class=\"cell-heading\">")
						.append("Count").append("<span class=\"info-tooltip\">")
						.append("<span class=\"tooltip-marker tooltip-trigger\" " +
								"aria-describedby=\"tooltip\"></span>").append("<span class=\"tooltip\" role=\"tooltip\">")
						.append("Number of class instances that are present in the memory").append("</span></span></p>")
						.append("<div class=\"cell-content\">").append(objStat.getCount()).append("</div>").append("</td>")
						.append("</tr>");
			}
		} catch (Exception e) {
			s_logger.error("Failed to build HDSub system properties table: " +
					ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}

	/**
	 * Produces one li element per flag, skipping flags that fail StringUtil.isValid; if every flag
	 * is skipped the result is an empty string rather than the No Data Found paragraph.
	 */
	public static String buildJVMArguments(List<String> flags) {
		StringBuilder builder = new StringBuilder();
		if (flags == null || flags.isEmpty()) {
			return builder.append("<p class=\"flags-error\">No Data Found</p>").toString();
		}
		try {
			for (String flag : flags) {
				if (!StringUtil.isValid(flag)) {
					continue;
				}
				builder.append("<li>").append(escapeHtml(flag)).append("</li>");
			}
		} catch (Exception e) {
			s_logger.error("Failed to build HDSub system properties table: " +
					ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}


	/**
	 * Picks one unit with BytesFormatter.preferedFormat for the whole heapStats and expresses
	 * every pool in it, both as a string without a unit suffix and as a float, so peaks, current
	 * sizes and totals share one scale; the chosen unit is passed into the result too. Returns
	 * null for null input, and also when any step throws, for example when a size getter returns
	 * null and longValue() fails.
	 */
	public static FormattedJVMHeapStats buildFormattedHeapStats (JVMHeapStats heapStats) {

		FormattedJVMHeapStats formattedHeapStats = null;

		try {

			if (heapStats == null) {
				return formattedHeapStats;
			}

			BytesFormatter.Format bytesFormat = BytesFormatter.preferedFormat(heapStats);

			// String
			String peakYoungGensize = BytesFormatter.toStringNoSuffix(heapStats.getPeakYoungGenSize(), bytesFormat);
			String youngGensize = BytesFormatter.toStringNoSuffix(heapStats.getYoungGenSize(), bytesFormat);
			String peakOldGensize = BytesFormatter.toStringNoSuffix(heapStats.getPeakOldGenSize(), bytesFormat);
			String oldGensize = BytesFormatter.toStringNoSuffix(heapStats.getOldGenSize(), bytesFormat);
			String peakPermGensize = BytesFormatter.toStringNoSuffix(heapStats.getPeakPermGenSize(), bytesFormat);
			String permGensize = BytesFormatter.toStringNoSuffix(heapStats.getPermGenSize(), bytesFormat);
			String peakMetaSpacesize = BytesFormatter.toStringNoSuffix(heapStats.getPeakMetaSpaceSize(), bytesFormat);
			String metaSpacesize = BytesFormatter.toStringNoSuffix(heapStats.getMetaSpaceSize(),bytesFormat);
			String peakTotalGensize = BytesFormatter.toStringNoSuffix(heapStats.getPeakOverallSize(), bytesFormat);
			String totalGensize = BytesFormatter.toStringNoSuffix(heapStats.getOverallSize(), bytesFormat);

			// Float
			float peakYoungGensizeFloat = BytesFormatter.convertTo(heapStats.getPeakYoungGenSize().longValue(), bytesFormat);
			float youngGensizeFloat = BytesFormatter.convertTo(heapStats.getYoungGenSize().longValue(), bytesFormat);
			float peakOldGensizeFloat = BytesFormatter.convertTo(heapStats.getPeakOldGenSize().longValue(), bytesFormat);
			float oldGensizeFloat = BytesFormatter.convertTo(heapStats.getOldGenSize().longValue(), bytesFormat);
			float peakPermGensizeFloat = BytesFormatter.convertTo(heapStats.getPeakPermGenSize().longValue(), bytesFormat);
			float permGensizeFloat = BytesFormatter.convertTo(heapStats.getPermGenSize().longValue(), bytesFormat);
			float peakMetaSpacesizeFloat = BytesFormatter.convertTo(heapStats.getPeakMetaSpaceSize().longValue(), bytesFormat);
			float metaSpacesizeFloat = BytesFormatter.convertTo(heapStats.getMetaSpaceSize().longValue(), bytesFormat);
			float peakTotalGensizeFloat = BytesFormatter.convertTo(heapStats.getPeakOverallSize().longValue(), bytesFormat);
			float totalGensizeFloat = BytesFormatter.convertTo(heapStats.getOverallSize().longValue(), bytesFormat);

			formattedHeapStats = new FormattedJVMHeapStats(peakYoungGensize, youngGensize,
					peakOldGensize, oldGensize, peakPermGensize, permGensize, peakMetaSpacesize,
					metaSpacesize, peakTotalGensize, totalGensize, bytesFormat, peakYoungGensizeFloat,
					youngGensizeFloat, peakOldGensizeFloat, oldGensizeFloat, peakPermGensizeFloat,
					permGensizeFloat, peakMetaSpacesizeFloat, metaSpacesizeFloat, peakTotalGensizeFloat,
					totalGensizeFloat);
		} catch (Exception e) {
			s_logger.error("Failed to build formatted JVMHeapStats: " +
					ExceptionUtil.getDetails(e));
		}

		return formattedHeapStats;
	}

	/**
	 * Replaces &, <, >, double quote and apostrophe with entities in one pass, so a<b becomes
	 * a&lt;b; null input gives null, which StringBuilder.append then writes as the text "null".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * True when at least one of heap info, class histogram, system properties or flags is present,
	 * checked in that order and stopping at the first hit; a null hdSub, or any check that throws,
	 * is logged and gives false.
	 */
	public static boolean isHDSubDataValid(HDSub hdSub) {
		try {
			if (HeapStatsHTMLBuilder.isHeapInfoAvailable(hdSub.getHeapInfo()) ||
							HeapStatsHTMLBuilder.isHistogramExists(hdSub.getHeapClassHistogram()) ||
							HeapStatsHTMLBuilder.isSystemPropertiesExists(hdSub.getSystemProperties()) ||
							HeapStatsHTMLBuilder.isFlagsExists(hdSub.getFlags())) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to check heap sub is valid: "+ ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
}
