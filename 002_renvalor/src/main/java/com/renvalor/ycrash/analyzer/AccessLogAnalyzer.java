/*
 * Tallies every request of an access log in one pass into counts per status code, per path and per
 * client, plus a total, an error count and a byte sum. It then copies each tally into the result's
 * maps, ordered by count with the largest first.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.ycrash.entity.accesslog.AccessLog;
import com.renvalor.ycrash.entity.accesslog.analysis.AccessLogAnalysisResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts an access log's requests per status code, URL and client, and those that failed (4xx
 * and 5xx).
 */
public class AccessLogAnalyzer {

	public static AccessLogAnalysisResult analyze(AccessLog accessLog) {
		AccessLogAnalysisResult result = new AccessLogAnalysisResult();
		Map<String, Integer> statusCodes = new HashMap<String, Integer>();
		Map<String, Integer> urls = new HashMap<String, Integer>();
		Map<String, Integer> clients = new HashMap<String, Integer>();
		int errors = 0;
		long bytes = 0;
		for (AccessLog.Request request : accessLog.getRequests()) {
			statusCodes.merge(String.valueOf(request.getStatus()), 1, Integer::sum);
			String url = request.getUrl();
			// The query string is cut off, so /a?x=1 and /a?x=2 both count under /a.
			urls.merge(url.contains("?") ? url.substring(0, url.indexOf('?')) : url, 1, Integer::sum);
			clients.merge(request.getClient(), 1, Integer::sum);
			// Any status from 400 up counts as an error, so 404 and 503 alike are counted.
			if (request.getStatus() >= 400) {
				errors++;
			}
			bytes += request.getBytes();
		}
		result.setTotalRequests(accessLog.getRequests().size());
		result.setErrorRequests(errors);
		result.setTotalBytes(bytes);
		putSorted(statusCodes, result.getStatusCodes());
		putSorted(urls, result.getUrls());
		putSorted(clients, result.getClients());
		return result;
	}

	private static void putSorted(Map<String, Integer> counts, Map<String, Integer> target) {
		List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
		// Sorts by count, descending. Ties keep the order of HashMap iteration, which is
		// unspecified.
		Collections.sort(entries, (e1, e2) -> e2.getValue().compareTo(e1.getValue()));
		for (Map.Entry<String, Integer> entry : entries) {
			// The descending order is kept only if target keeps insertion order.
			target.put(entry.getKey(), entry.getValue());
		}
	}
}
