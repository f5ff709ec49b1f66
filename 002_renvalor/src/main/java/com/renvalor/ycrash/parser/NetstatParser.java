package com.renvalor.ycrash.parser;

import com.renvalor.ycrash.entity.netstat.NetstatData;

import java.util.List;

/**
 * Reads the internet connections of netstat -an output: on Linux and macOS "proto recv-q
 * send-q local foreign [state]", on Windows "proto local foreign [state]". Lines of other
 * protocols (unix sockets) and headings are skipped.
 */
public class NetstatParser {

	public static NetstatData parse(List<String> lines) {
		NetstatData data = new NetstatData();
		for (String line : lines) {
			if (line == null) {
				continue;
			}
			String[] values = line.trim().split("\\s+");
			String protocol = values[0].toLowerCase();
			if (!(protocol.startsWith("tcp") || protocol.startsWith("udp")) || values.length < 3) {
				continue;
			}
			int first = values.length >= 5 && values[1].matches("\\d+") && values[2].matches("\\d+") ? 3 : 1;
			if (values.length < first + 2) {
				continue;
			}
			String state = values.length > first + 2 ? values[first + 2] : "";
			data.getConnections().add(new NetstatData.Connection(values[0], values[first], values[first + 1], state));
		}
		return data;
	}
}
