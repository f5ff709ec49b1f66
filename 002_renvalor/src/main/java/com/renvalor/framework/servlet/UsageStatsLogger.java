package com.renvalor.framework.servlet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs usage events of the web tools, under its own logger name.
 */
public class UsageStatsLogger {
	private static final Logger s_logger = LogManager.getLogger(UsageStatsLogger.class);

	public static void logFileProcessingFailed(String filePath) {
		s_logger.info("File processing failed: " + filePath);
	}
}
