package com.renvalor.ycrash.parser;

import com.renvalor.ycrash.entity.top.TopData;

import java.util.List;

/**
 * Reads the snapshots of one top output.
 */
public interface TopParser {

	/**
	 * @return one TopData per snapshot, in output order.
	 */
	List<TopData> parse(List<String> lines);
}
