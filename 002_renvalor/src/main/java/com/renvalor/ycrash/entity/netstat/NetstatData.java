package com.renvalor.ycrash.entity.netstat;

import java.util.ArrayList;
import java.util.List;

/**
 * The internet connections of netstat -an output.
 */
public class NetstatData {

	private List<Connection> connections = new ArrayList<Connection>();

	public List<Connection> getConnections() {
		return connections;
	}

	/**
	 * One connection: protocol as printed (tcp, tcp6, udp, TCP...), local and foreign address, and
	 * state ("" for connectionless protocols).
	 */
	public static class Connection {

		private String protocol;
		private String localAddress;
		private String foreignAddress;
		private String state;

		public Connection(String protocol, String localAddress, String foreignAddress, String state) {
			this.protocol = protocol;
			this.localAddress = localAddress;
			this.foreignAddress = foreignAddress;
			this.state = state;
		}

		public String getProtocol() {
			return protocol;
		}

		public String getLocalAddress() {
			return localAddress;
		}

		public String getForeignAddress() {
			return foreignAddress;
		}

		public String getState() {
			return state;
		}
	}
}
