/*
 * Walks the connections once and counts protocols with any 4/6 suffix dropped, TCP states, and,
 * per remote host, both a total and a breakdown by state. Hosts are then copied into the result
 * ordered by connection count, largest first, each with its breakdown map. Listening sockets, for
 * which host returns null, count only under protocol and state.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.ycrash.entity.netstat.NetstatData;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts netstat connections per protocol, per TCP state and per remote host. Sockets that wait
 * for connections (no remote host, as in 0.0.0.0:* or [::]:0) count under their protocol and
 * state only.
 */
public class NetstatAnalyzer {

	public static NetstatAnalysisResult analyze(NetstatData data) {
		NetstatAnalysisResult result = new NetstatAnalysisResult();
		Map<String, Integer> hosts = new HashMap<String, Integer>();
		Map<String, Map<String, Integer>> hostStates = new HashMap<String, Map<String, Integer>>();
		for (NetstatData.Connection connection : data.getConnections()) {
			// With the suffix dropped, "TCP6" and "tcp4" both become tcp and "udp6" becomes udp.
			String protocol = connection.getProtocol().toLowerCase().replaceAll("[46]$", "");
			result.getProtocols().merge(protocol, 1, Integer::sum);
			String state = connection.getState();
			// Only tcp rows with a non-empty state add to the TCP states.
			if ("tcp".equals(protocol) && !state.isEmpty()) {
				result.getTcpStates().merge(state, 1, Integer::sum);
			}
			String host = host(connection.getForeignAddress());
			if (host == null) {
				continue;
			}
			hosts.merge(host, 1, Integer::sum);
			// A blank state counts under the protocol name instead, so one host may show
			// {ESTABLISHED=3, udp=1}.
			hostStates.computeIfAbsent(host, key -> new LinkedHashMap<String, Integer>()).merge(state.isEmpty() ? protocol : state, 1, Integer::sum);
		}
		List<Map.Entry<String, Integer>> sorted = new ArrayList<Map.Entry<String, Integer>>(hosts.entrySet());
		// Hosts with the same count keep the unspecified order of HashMap iteration.
		Collections.sort(sorted, (e1, e2) -> e2.getValue().compareTo(e1.getValue()));
		for (Map.Entry<String, Integer> entry : sorted) {
			result.getHosts().put(entry.getKey(), entry.getValue());
			result.getHostStatescount().put(entry.getKey(), hostStates.get(entry.getKey()));
		}
		return result;
	}

	/**
	 * "10.0.0.5:443" gives 10.0.0.5, "[::1]:80" gives ::1, "::ffff:10.0.0.5:443" gives
	 * ::ffff:10.0.0.5; no remote end (0.0.0.0:*, :::*, *:*, [::]:0) gives null.
	 */
	protected static String host(String address) {
		// Splitting at the last colon lets IPv6 hosts keep their inner colons. For example, ":::*"
		// gives index 2, host "::" and port "*", which returns null. An address without a colon
		// keeps the whole text as its host.
		int index = address.lastIndexOf(':');
		String host = index > 0 ? address.substring(0, index) : address;
		String port = index > 0 ? address.substring(index + 1) : "";
		// Brackets are removed only after the split, so "[::1]:80" splits into "[::1]" and "80"
		// before it becomes ::1.
		host = host.replace("[", "").replace("]", "");
		if ("*".equals(port) || "0".equals(port) || "*".equals(host) || "0.0.0.0".equals(host) || "::".equals(host) || host.isEmpty()) {
			return null;
		}
		return host;
	}
}
