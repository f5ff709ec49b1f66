package com.renvalor.ycrash.parser;

import com.renvalor.ycrash.entity.accesslog.AccessLog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a web server access log in the common or combined log format:
 * client ident user [time] "METHOD url protocol" status bytes ["referer" "agent" ...].
 */
public class AccessLogParser {

	private static final Pattern REQUEST = Pattern.compile("^(\\S+) \\S+ \\S+ \\[([^\\]]+)\\] \"(\\S+) (\\S+)[^\"]*\" (\\d{3}) (\\d+|-)");

	/**
	 * @return the requests, or null when no line is in that format.
	 */
	public static AccessLog parse(List<String> lines) {
		AccessLog accessLog = new AccessLog();
		for (String line : lines) {
			Matcher matcher = line != null ? REQUEST.matcher(line.trim()) : null;
			if (matcher == null || !matcher.find()) {
				continue;
			}
			long bytes = "-".equals(matcher.group(6)) ? 0 : Long.parseLong(matcher.group(6));
			accessLog.getRequests().add(new AccessLog.Request(matcher.group(1), matcher.group(2), matcher.group(3),
					matcher.group(4), Integer.parseInt(matcher.group(5)), bytes));
		}
		return accessLog.getRequests().isEmpty() ? null : accessLog;
	}
}
