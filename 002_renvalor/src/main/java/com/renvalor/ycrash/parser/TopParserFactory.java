package com.renvalor.ycrash.parser;

import java.util.List;

/**
 * Picks the parser for a top output. Agents send the output of top -bc in batch mode (Linux and
 * other Unix systems), which TopUnixParser reads.
 */
public class TopParserFactory {

	public static TopParser chooseParser(List<String> lines) {
		return new TopUnixParser();
	}
}
