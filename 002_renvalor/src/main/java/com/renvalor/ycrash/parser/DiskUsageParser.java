package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.df.DFData;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads df output: Filesystem, size, used, available, Use% and mount point per line. Sizes are in
 * the units df -h prints (4.0K, 12G, ...; a plain number is bytes), or in KB blocks when the
 * header says 1K-blocks. A file system name too long for its column stands alone on its line and
 * the figures follow on the next.
 */
public class DiskUsageParser {

	private static final Logger s_logger = LogManager.getLogger(DiskUsageParser.class);
	private static final String UNITS = "KMGTPE";

	public List<DFData> parse(List<String> lines) {
		List<DFData> dfDatas = new ArrayList<DFData>();
		boolean isKBlocks = Boolean.FALSE;
		String pending = null;
		for (String line : lines) {
			if (line == null || line.trim().isEmpty()) {
				continue;
			}
			String text = line.trim();
			if (text.startsWith("Filesystem")) {
				isKBlocks = text.contains("-blocks");
				continue;
			}
			if (pending != null) {
				text = pending + " " + text;
				pending = null;
			}
			String[] values = text.split("\\s+", 6);
			if (values.length == 1) {
				pending = text;
				continue;
			}
			try {
				if (values.length < 6 || !values[4].endsWith("%")) {
					continue;
				}
				float used = Float.parseFloat(values[4].replace("%", ""));
				dfDatas.add(new DFData(values[0], values[1], values[2], values[3], used, values[5], toBytes(values[1], isKBlocks)));
			} catch (Exception e) {
				s_logger.error("Failed to parse df line: " + line + " - " + ExceptionUtil.getDetails(e));
			}
		}
		return dfDatas;
	}

	/**
	 * "1.5G" gives 1610612736; with isKBlocks, "1024" gives 1048576.
	 */
	protected static long toBytes(String size, boolean isKBlocks) {
		if (isKBlocks) {
			return Long.parseLong(size) * 1024;
		}
		char unit = Character.toUpperCase(size.charAt(size.length() - 1));
		int power = UNITS.indexOf(unit);
		if (power < 0) {
			return (long) Double.parseDouble(size.replace(',', '.'));
		}
		double value = Double.parseDouble(size.substring(0, size.length() - 1).replace(',', '.'));
		return (long) (value * Math.pow(1024, power + 1));
	}
}
