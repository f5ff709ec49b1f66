package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.ps.PSData;
import com.renvalor.ycrash.entity.ps.PSTable;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads ps output with a header line (ps -ef, ps -eLf, ps aux): the PID column and the command,
 * which is the last column (CMD or COMMAND) and keeps its spaces.
 */
public class PSParser {

	private static final Logger s_logger = LogManager.getLogger(PSParser.class);

	/**
	 * Lines before the header and rows that do not parse are skipped. A thread listing (-L) keeps
	 * one entry per process.
	 */
	public static PSTable parse(List<String> lines) {
		PSTable psTable = new PSTable();
		List<String> columns = null;
		for (String line : lines) {
			if (line == null || line.trim().isEmpty()) {
				continue;
			}
			String text = line.trim();
			if (columns == null) {
				List<String> header = Arrays.asList(text.split("\\s+"));
				if (header.contains("PID") && (header.contains("CMD") || header.contains("COMMAND"))) {
					columns = header;
				}
				continue;
			}
			try {
				String[] values = text.split("\\s+", columns.size());
				if (values.length < columns.size()) {
					continue;
				}
				Long pid = Long.valueOf(values[columns.indexOf("PID")]);
				psTable.getPSDatas().putIfAbsent(pid, new PSData(pid, values[columns.size() - 1]));
			} catch (Exception e) {
				s_logger.error("Failed to parse ps line: " + line + " - " + ExceptionUtil.getDetails(e));
			}
		}
		return psTable;
	}
}
