package com.renvalor.ycrash.parser;

import com.renvalor.ycrash.entity.PingData;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a ping transcript (Linux, macOS or Windows): the host of the first line, the time of each
 * reply and the lines that report a failure (unreachable host, timeout, unknown host, packet loss).
 */
public class PingParser {

	private static final Pattern HEADER = Pattern.compile("^(?:PING|Pinging)\\s+(\\S+)");
	private static final Pattern TIME = Pattern.compile("time[=<]\\s*([\\d.,]+)\\s*ms");
	private static final Pattern LOSS = Pattern.compile("([\\d.]+)% packet loss|\\(([\\d.]+)% loss\\)");
	private static final Pattern ERROR = Pattern.compile(
			"(?i)unreachable|timed out|timeout|unknown host|could not find host|name or service not known|name resolution|network is unreachable|not permitted");

	public static PingData parse(List<String> lines) {
		PingData pingData = new PingData();
		for (String line : lines) {
			if (line == null || line.trim().isEmpty()) {
				continue;
			}
			String text = line.trim();
			Matcher header = HEADER.matcher(text);
			if (pingData.getHeader() == null && header.find()) {
				pingData.setHeader(header.group(1));
				continue;
			}
			Matcher time = TIME.matcher(text);
			if (time.find()) {
				pingData.getTimes().add(time.group(1).replace(',', '.') + " ms");
				continue;
			}
			Matcher loss = LOSS.matcher(text);
			if (loss.find()) {
				String percentage = loss.group(1) != null ? loss.group(1) : loss.group(2);
				if (Float.parseFloat(percentage) > 0) {
					pingData.getPingErrors().add(text);
				}
				continue;
			}
			if (ERROR.matcher(text).find()) {
				pingData.getPingErrors().add(text);
			}
		}
		return pingData;
	}
}
