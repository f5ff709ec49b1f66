package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadState;

/**
 * Tables with one row per key and one column per dump.
 */
public class ThreadCountHTMLBuilder {

	/**
	 * Opens a table and its header row with the (empty) key column; the caller adds one header
	 * cell per dump and closes the row.
	 */
	public static final String THREAD_STATE_HTML = "<table border=\"1\"><tr><th></th>";

	/**
	 * Thread counts by state (rows) for each dump (columns).
	 */
	public static StringBuilder toThreadCountContent(MultiDumpAnalysisResult multiResult) {
		StringBuilder builder = new StringBuilder(THREAD_STATE_HTML);
		for (int dumpId = 1; dumpId <= multiResult.getAnalysisResults().size(); dumpId++) {
			builder.append("<th>Dump ").append(dumpId).append("</th>");
		}
		builder.append("</tr>");
		for (ThreadState state : ThreadState.values()) {
			StringBuilder row = new StringBuilder("<tr><td>").append(state).append("</td>");
			boolean present = Boolean.FALSE;
			for (AnalysisResult result : multiResult.getAnalysisResults()) {
				int count = count(result, state);
				present = present || count > 0;
				row.append("<td>").append(count).append("</td>");
			}
			if (present) builder.append(row).append("</tr>");
		}
		return builder.append("</table>");
	}

	private static int count(AnalysisResult result, ThreadState state) {
		if (result.getThreadStates() == null) return 0;
		for (SameTypeThreads sameState : result.getThreadStates()) {
			if (sameState.getType().equals(state.name())) return sameState.getThreads().size();
		}
		return 0;
	}
}
