package com.renvalor.ycrash.entity.accesslog;

import java.util.ArrayList;
import java.util.List;

/**
 * The requests of a web server access log (common or combined log format).
 */
public class AccessLog {

	private List<Request> requests = new ArrayList<Request>();

	public List<Request> getRequests() {
		return requests;
	}

	/**
	 * One logged request.
	 */
	public static class Request {

		private String client;
		private String timestamp;
		private String method;
		private String url;
		private int status;
		private long bytes;

		public Request(String client, String timestamp, String method, String url, int status, long bytes) {
			this.client = client;
			this.timestamp = timestamp;
			this.method = method;
			this.url = url;
			this.status = status;
			this.bytes = bytes;
		}

		public String getClient() {
			return client;
		}

		/**
		 * @return the time as logged, as in "10/Oct/2000:13:55:36 -0700".
		 */
		public String getTimestamp() {
			return timestamp;
		}

		public String getMethod() {
			return method;
		}

		public String getUrl() {
			return url;
		}

		public int getStatus() {
			return status;
		}

		/**
		 * @return the response size ("-" in the log gives 0).
		 */
		public long getBytes() {
			return bytes;
		}
	}
}
