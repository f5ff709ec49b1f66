/*
 * Logs heap figures in whole megabytes, rounded down by integer division: used is committed minus
 * free, shown beside the committed and maximum heap.
 */
package com.renvalor.framework.profiler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the JVM's heap use at steps of long jobs.
 */
public class MemoryProfiler {
	private static final Logger s_logger = LogManager.getLogger(MemoryProfiler.class);
	private static final long MB = 1024 * 1024;

	public static void printMemoryUsage(String step) {
		Runtime runtime = Runtime.getRuntime();
		// For example, 300 MB committed with 120 MB free logs "used: 180 MB".
		long used = runtime.totalMemory() - runtime.freeMemory();
		s_logger.info(step + " - used: " + used / MB + " MB, committed: " + runtime.totalMemory() / MB + " MB, max: "
				+ runtime.maxMemory() / MB + " MB");
	}
}
