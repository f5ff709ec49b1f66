package com.renvalor.ycrash.entity.netstat.analysis;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Connection counts of netstat output.
 */
public class NetstatAnalysisResult {

	private Map<String, Integer> hosts = new LinkedHashMap<String, Integer>();
	private Map<String, Integer> tcpStates = new LinkedHashMap<String, Integer>();
	private Map<String, Map<String, Integer>> hostStatescount = new LinkedHashMap<String, Map<String, Integer>>();
	private Map<String, Integer> protocols = new LinkedHashMap<String, Integer>();

	/**
	 * @return connections per remote host, most first.
	 */
	public Map<String, Integer> getHosts() {
		return hosts;
	}

	/**
	 * @return TCP connections per state, as in LISTEN=4.
	 */
	public Map<String, Integer> getTcpStates() {
		return tcpStates;
	}

	/**
	 * @return per remote host (in the order of getHosts), its connections per state.
	 */
	public Map<String, Map<String, Integer>> getHostStatescount() {
		return hostStatescount;
	}

	/**
	 * @return connections per protocol, in lower case without the IPv6 suffix (tcp, udp).
	 */
	public Map<String, Integer> getProtocols() {
		return protocols;
	}
}
