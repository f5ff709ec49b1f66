package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.vmstat.VMStatData;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads vmstat output (vmstat &lt;delay&gt; &lt;count&gt;): the column header ("r b swpd free ...")
 * and the rows of numbers under it. Repeated headers and the group line above them are skipped;
 * values past the header's columns (a -t timestamp) are ignored.
 */
public class VMStatParser {

	private static final Logger s_logger = LogManager.getLogger(VMStatParser.class);

	/**
	 * @return the data, or null when the output holds no header or no row.
	 */
	public static VMStatData parse(List<String> lines) {
		VMStatData data = new VMStatData();
		for (String line : lines) {
			if (line == null || line.trim().isEmpty()) {
				continue;
			}
			String[] values = line.trim().split("\\s+");
			if ("r".equals(values[0]) && values.length > 1 && "b".equals(values[1])) {
				if (data.getColumns().isEmpty()) {
					data.getColumns().addAll(Arrays.asList(values));
				}
				continue;
			}
			if (data.getColumns().isEmpty() || values.length < data.getColumns().size() || !values[0].matches("\\d+")) {
				continue;
			}
			try {
				long[] sample = new long[data.getColumns().size()];
				for (int i = 0; i < sample.length; i++) {
					sample[i] = Long.parseLong(values[i]);
				}
				data.getSamples().add(sample);
			} catch (Exception e) {
				s_logger.error("Failed to parse vmstat line: " + line + " - " + ExceptionUtil.getDetails(e));
			}
		}
		return data.getSamples().isEmpty() ? null : data;
	}
}
