/*
 * Names the garbage-collection problems a report can flag, and turns a list of them into one
 * comma-separated string and back. parseText splits on the comma, trims each piece and looks it up
 * by constant name with valueOf, so it expects names such as MEMORY_LEAK, not the display text.
 * generateText writes the same constant names joined by commas, so its output parses back to an
 * equal list. Neither method throws: both return null on empty input, and parseText also returns
 * null on any unknown name.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum GCProblemType {
	MEMORY_LEAK("Memory Leak"),
	CONS_FULL_GC("Consecutive Full GC"),
	LONG_PAUSE("Long Pause"),
	THROUGHPUT_SUFFERING("Throughput suffering"),
	METADATA_THRESHOLD("Metadata Threshold hit"),
	APP_WAITING_RESOURCES("App waiting resources"),
	EVACUATION_FAILURE("Evacuation Failures"),
	SYS_MORE_USER_TIME("Sys more than User time"),
	SAFE_POINT_FAILURE("Safe point failure"),
	ALLOCATION_STALL("Allocation Stall")
	;
	/**
	 * Human-readable label; the text form built by generateText does not store it.
	 */
	private String displayText;
	public static final Logger s_logger = LogManager.getLogger(GCProblemType.class);
	public static final String DELIMITER = ",";
	private GCProblemType(String displayText) {
		this.displayText = displayText;
	}
	public String getDisplayText() {
		return this.displayText;
	}
	
	public static List<GCProblemType> parseText(String problemsString) {
		if (!StringUtil.isValid(problemsString)) {
			return null;
		}
		try {
			// Example: "LONG_PAUSE, CONS_FULL_GC" splits into two pieces, which trim to LONG_PAUSE
			// and CONS_FULL_GC.
			String[] problemsList = problemsString.split(DELIMITER);
			List<GCProblemType> gcProblemTypes = new ArrayList<GCProblemType>(problemsList.length);
			for(String problem : problemsList) {
				// valueOf is case-sensitive and throws on an unknown name, so one bad entry sends
				// the whole call to the catch below, which returns null rather than a partial
				// list.
				GCProblemType problemType = GCProblemType.valueOf(problem.trim());
				gcProblemTypes.add(problemType);
			}
			return gcProblemTypes;
		}catch (Exception e) {
			s_logger.error("Failed to parseText: " + problemsString + ", " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	public static String generateText(List<GCProblemType> problemTypes) {
		if (problemTypes == null || problemTypes.size() == 0) {
			return null;
		}
		try {
			boolean isFirstElement = Boolean.TRUE;
			StringBuilder builder = new StringBuilder();
			for(GCProblemType gcProblemType : problemTypes) {
				// The delimiter goes before every element except the first, so there is no
				// trailing comma: [MEMORY_LEAK, LONG_PAUSE] becomes "MEMORY_LEAK,LONG_PAUSE".
				if (!isFirstElement) {
					builder.append(DELIMITER);
				}
				// Appends the enum's toString, which is its constant name, not the display text.
				builder.append(gcProblemType);
				isFirstElement = Boolean.FALSE;
			}
			return builder.toString();
		}catch (Exception e) {
			s_logger.error("Failed to generateText: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
