package com.renvalor.ycrash.parser;

import java.util.List;

/**
 * Picks the parser for a disk usage (df) output. Agents send df -h output, which DiskUsageParser
 * reads.
 */
public class DiskUsageParserFactory {

	public static DiskUsageParser chooseDiskUsageParser(List<String> lines) {
		return new DiskUsageParser();
	}
}
