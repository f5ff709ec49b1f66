package com.renvalor.diamondgc.parser;

import java.util.List;

/**
 * The GC log formats read: the JDK 9+ unified log (-Xlog:gc*), the JDK 8 log
 * (-XX:+PrintGCDetails) and "jstat -gc" output.
 */
public enum GCParserType {

	UnifiedParser, JDK8Parser, JStatParser;

	public GCLogParser newParser() {
		switch (this) {
		case JStatParser:
			return new JStatGCParser();
		case JDK8Parser:
			return new JDK8GCLogParser();
		default:
			return new UnifiedGCLogParser();
		}
	}

	/**
	 * The format of the first line that belongs to one, or null when no line does.
	 */
	public static GCParserType detect(List<String> lines) {
		for (String line : lines) {
			if (JStatGCParser.isHeader(line)) {
				return JStatParser;
			}
			if (UnifiedGCLogParser.isGCLine(line)) {
				return UnifiedParser;
			}
			if (JDK8GCLogParser.isGCLine(line)) {
				return JDK8Parser;
			}
		}
		return null;
	}
}
