package com.renvalor.ycrash.parser;

import com.renvalor.common.entity.OSType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.TotalUsedFree;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads top batch output (top -b, with or without -c and -H): each snapshot starts with the
 * "top - hh:mm:ss up ..." line, followed by the Tasks (or Threads) line, one %Cpu line (or one
 * per CPU), the memory and swap lines and the task table. Memory figures are converted to bytes
 * from the unit the lines name (KiB, MiB, GiB, ...; the old "Mem: ...k total" form is KiB).
 */
public class TopUnixParser implements TopParser {

	private static final Logger s_logger = LogManager.getLogger(TopUnixParser.class);

	public static final String HEADER_PREFIX = "top - ";

	private static final Pattern HEADER = Pattern.compile("^top - (\\S+) up (.*?),\\s+(\\d+) users?,\\s+load averages?: (.*)$");
	private static final Pattern CPU_FIELD = Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*%?\\s*(us|sy|ni|id|wa|hi|si|st)\\b");
	private static final Pattern MEM_FIELD = Pattern.compile("([\\d.,]+)k?\\s+(total|free|used|buff/cache|buffers|cached)");
	private static final Pattern COUNT_FIELD = Pattern.compile("(\\d+)\\s+([a-z]+)");
	private static final List<String> UNITS = Arrays.asList("KiB", "MiB", "GiB", "TiB", "PiB", "EiB");

	public static enum LineType {
		HEADER, TASKS, CPU, MEM_STATS, SWAP_STATS, TABLE_HEADER, TASK;

		/**
		 * @return the type of a summary line or of the task table's header, else null (task rows
		 *         are known only by their position after the table header).
		 */
		public static LineType fromLine(String line) {
			String text = line.trim();
			if (line.startsWith(HEADER_PREFIX)) {
				return HEADER;
			}
			if (text.startsWith("Tasks:") || text.startsWith("Threads:")) {
				return TASKS;
			}
			if (text.startsWith("%Cpu") || text.startsWith("Cpu")) {
				return CPU;
			}
			if (text.matches("^(\\S+ )?Mem\\s*:.*")) {
				return MEM_STATS;
			}
			if (text.matches("^(\\S+ )?Swap\\s*:.*")) {
				return SWAP_STATS;
			}
			if (text.startsWith("PID ")) {
				return TABLE_HEADER;
			}
			return null;
		}
	}

	@Override
	public List<TopData> parse(List<String> lines) {
		List<TopData> topDatas = new ArrayList<TopData>();
		TopData topData = null;
		List<String> columns = null;
		for (String line : lines) {
			if (line == null || line.trim().isEmpty()) {
				continue;
			}
			try {
				LineType lineType = LineType.fromLine(line);
				if (lineType == LineType.HEADER) {
					topData = new TopData();
					topData.setTopDataType(OSType.LINUX);
					topDatas.add(topData);
					columns = null;
					parseHeader(topData, line);
					continue;
				}
				if (topData == null) {
					continue;
				}
				if (lineType == null && columns != null) {
					parseTask(topData, columns, line.trim());
					continue;
				}
				if (lineType == null) {
					continue;
				}
				switch (lineType) {
				case TASKS:
					parseTasks(topData, line);
					break;
				case CPU:
					parseCPU(topData, line);
					break;
				case MEM_STATS:
					topData.setMemStats(parseMemory(line));
					break;
				case SWAP_STATS:
					topData.setSwapStats(parseMemory(line));
					break;
				case TABLE_HEADER:
					columns = Arrays.asList(line.trim().split("\\s+"));
					break;
				default:
					break;
				}
			} catch (Exception e) {
				s_logger.error("Failed to parse top line: " + line + " - " + ExceptionUtil.getDetails(e));
			}
		}
		return topDatas;
	}

	/**
	 * "top - 10:15:02 up 5 days,  3:02,  2 users,  load average: 0.52, 0.58, 0.59".
	 */
	private static void parseHeader(TopData topData, String line) throws Exception {
		Matcher matcher = HEADER.matcher(line.trim());
		if (!matcher.matches()) {
			topData.setTimestampString(line.substring(HEADER_PREFIX.length()).trim().split("\\s+")[0]);
			return;
		}
		topData.setTimestampString(matcher.group(1));
		topData.setTimestamp(new SimpleDateFormat("HH:mm:ss").parse(matcher.group(1)));
		topData.setUpTime(matcher.group(2).trim());
		topData.setUsers(Integer.parseInt(matcher.group(3)));
		for (String load : matcher.group(4).split(",\\s+")) {
			topData.getLoadAverages().add(toFloat(load));
		}
	}

	/**
	 * "Tasks: 143 total,   1 running, 142 sleeping,   0 stopped,   0 zombie".
	 */
	private static void parseTasks(TopData topData, String line) {
		String text = line.trim();
		topData.setThreads(text.startsWith("Threads:"));
		Matcher matcher = COUNT_FIELD.matcher(text.substring(text.indexOf(':') + 1));
		while (matcher.find()) {
			int count = Integer.parseInt(matcher.group(1));
			if ("total".equals(matcher.group(2))) {
				topData.setTotalTasks(count);
				continue;
			}
			TaskType taskType = TaskType.fromText(matcher.group(2));
			if (taskType != null) {
				topData.getTaskTypesCount().add(new TaskTypeCount(taskType, count));
			}
		}
	}

	/**
	 * "%Cpu(s):  8.0 us,  2.0 sy, ..." (or "%Cpu0 : ...", or the old "Cpu(s): 8.0%us, ...").
	 */
	private static void parseCPU(TopData topData, String line) {
		List<CPUTypeUsage> usages = new ArrayList<CPUTypeUsage>();
		Matcher matcher = CPU_FIELD.matcher(line.substring(line.indexOf(':') + 1));
		while (matcher.find()) {
			usages.add(new CPUTypeUsage(CPUType.valueOf(matcher.group(2)), toFloat(matcher.group(1))));
		}
		if (!usages.isEmpty()) {
			topData.addCpuTypesUsage(usages);
		}
	}

	/**
	 * "MiB Mem :  24104.6 total,  20233.3 free,   1937.4 used,   2238.3 buff/cache". The old form
	 * gives buffers and cached on separate lines; only buffers is counted as buff/cache there.
	 */
	private static TotalUsedFree parseMemory(String line) {
		String text = line.trim();
		String unit = text.split("\\s+")[0];
		double multiplier = Math.pow(1024, UNITS.contains(unit) ? UNITS.indexOf(unit) + 1 : 1);
		double total = 0, used = 0, free = 0, buffCache = 0;
		Matcher matcher = MEM_FIELD.matcher(text.substring(text.indexOf(':') + 1));
		while (matcher.find()) {
			double value = toFloat(matcher.group(1)) * multiplier;
			switch (matcher.group(2)) {
			case "total":
				total = value;
				break;
			case "used":
				used = value;
				break;
			case "free":
				free = value;
				break;
			case "buff/cache":
			case "buffers":
				buffCache = value;
				break;
			default:
				break;
			}
		}
		return new TotalUsedFree(total, used, free, buffCache);
	}

	/**
	 * A row of the task table; COMMAND is the last column and keeps its spaces.
	 */
	private static void parseTask(TopData topData, List<String> columns, String row) {
		String[] values = row.split("\\s+", columns.size());
		if (values.length < columns.size()) {
			return;
		}
		Long pid = Long.valueOf(values[columns.indexOf("PID")]);
		String user = value(values, columns, "USER");
		String state = value(values, columns, "S");
		Float cpu = toFloat(value(values, columns, "%CPU"));
		Float mem = toFloat(value(values, columns, "%MEM"));
		String time = columns.contains("TIME+") ? value(values, columns, "TIME+") : value(values, columns, "TIME");
		String command = value(values, columns, "COMMAND");
		topData.getTopTasks().add(new TopTask(pid, user, state != null ? TaskType.fromText(state) : null, cpu, mem, time, command));
	}

	private static String value(String[] values, List<String> columns, String column) {
		int index = columns.indexOf(column);
		return index >= 0 ? values[index] : null;
	}

	private static Float toFloat(String value) {
		return value != null ? Float.valueOf(value.trim().replace(',', '.')) : 0f;
	}
}
