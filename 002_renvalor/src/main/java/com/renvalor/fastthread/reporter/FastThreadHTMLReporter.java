/*
 * Turns thread-dump analysis results into HTML: toReport lays out the page for one dump, and
 * toMultiReport lays out the comparison of several dumps. Both take their findings from a
 * ProblemPrinter, which is filled by PatternsHTMLBuilder or by the PCDescriptionFactory calls made
 * here. The helpers turn lists of SameTypeThreads into totals, two-decimal percentages, state
 * tables, chart points and chart colors. Thread names, file names and group types go through
 * ThreadUtil.escapeHtml before they reach the page.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.List;

/**
 * Builds the thread-dump report pages: one dump, and the comparison of several dumps.
 */
public class FastThreadHTMLReporter {

	/**
	 * Markup for a red warning sign, ready to insert into a page as it is.
	 */
	public static final String DANGER = "<span style=\"color:red\">&#9888;</span>";
	/**
	 * Pairs of state name and chart color, searched by color(). A state not listed here gets the
	 * fallback color in color().
	 */
	public static final String[][] STATE_COLORS = { { "RUNNABLE", "#109618" }, { "WAITING", "#3366CC" },
			{ "TIMED_WAITING", "#01ACB2" }, { "BLOCKED", "#DC3912" }, { "NEW", "#E28E41" }, { "IN_NATIVE", "#41545E" },
			{ "TERMINATED", "#ABA8A3" }, { "UNABLE_DETERMINE", "#8FAABB" } };

	public static String danger() {
		return DANGER;
	}

	/**
	 * Adds up the size of every group's thread list. A null list throws, so the callers here check
	 * for null first.
	 */
	public static int getTotalThreadsCount(List<SameTypeThreads> sameTypeThreads) {
		int total = 0;
		for (SameTypeThreads threads : sameTypeThreads) {
			total += threads.getThreads().size();
		}
		return total;
	}

	/**
	 * part as a percentage of total, to two decimals: (1, 3) gives 33.33. A total of 0 gives 0.
	 */
	public static float getPercentageFloat(int part, int total) {
		if (total == 0) return 0;
		// Multiplying by 10000 before rounding and then dividing by 100 keeps two decimals: (1, 3)
		// gives round(3333.33) = 3333, which becomes 33.33.
		return Math.round(part * 10000f / total) / 100f;
	}

	/**
	 * Chart data points, one per state: "{ y: 3, label: \"RUNNABLE\"},". y is the thread count when
	 * isCount, else the percentage.
	 */
	public static String threadStatesJSON(List<SameTypeThreads> threadStates, boolean isCount) {
		StringBuilder builder = new StringBuilder();
		// Every point ends in a comma, the last one too. For RUNNABLE 3 and WAITING 1 with isCount
		// false, the output is { y: 75.0, label: "RUNNABLE"},{ y: 25.0, label: "WAITING"},
		if (threadStates == null) return "";
		int total = getTotalThreadsCount(threadStates);
		for (SameTypeThreads state : threadStates) {
			int count = state.getThreads().size();
			builder.append("{ y: ").append(isCount ? String.valueOf(count) : String.valueOf(getPercentageFloat(count, total)))
					.append(", label: \"").append(state.getType()).append("\"},");
		}
		return builder.toString();
	}

	/**
	 * The script that registers the "colorset-portfolio" chart colors, in the states' order.
	 */
	public static String threadStatesColorset(List<SameTypeThreads> threadStates) {
		StringBuilder builder = new StringBuilder("CanvasJS.addColorSet(\"colorset-portfolio\", [");
		if (threadStates != null) {
			// Colors are written in list order, so they line up with the points threadStatesJSON
			// writes from the same list.
			for (SameTypeThreads state : threadStates) {
				builder.append("\"").append(color(state.getType())).append("\",");
			}
		}
		return builder.append("]);").toString();
	}

	private static String color(String state) {
		for (String[] stateColor : STATE_COLORS) {
			if (stateColor[0].equals(state)) return stateColor[1];
		}
		return "#8FAABB";
	}

	/**
	 * The report of one dump: its problems, thread states and groups, the pattern sections, the
	 * call tree and every thread.
	 */
	public static StringBuilder toReport(AnalysisResult result, PatternsHTMLBuilder patterns) {
		StringBuilder builder = new StringBuilder();
		ThreadDump dump = result.getThreadDump();
		builder.append("<h2>Thread dump ").append(result.getThreadDumpId()).append(": ")
				.append(ThreadUtil.escapeHtml(result.getOriginalFileName())).append("</h2>");
		if (dump == null) return builder;
		builder.append("<p>").append(ThreadUtil.escapeHtml(dump.getTimestamp())).append(" ")
				.append(ThreadUtil.escapeHtml(dump.getJvmDescription())).append("</p>");
		builder.append("<p>Total threads: <b>").append(dump.getThreads().size()).append("</b></p>");
		// The header lists the findings already filed in the ProblemPrinter. patterns.build() must
		// therefore have run before this call, and its section HTML is appended further down.
		builder.append(patterns.getProblemPrinter().buildHeader(null, result));
		builder.append("<h3>Thread states</h3>").append(statesTable(result.getThreadStates()));
		builder.append("<h3>Thread groups</h3><table border=\"1\"><tr><th>Group</th><th>Threads</th><th>States</th></tr>");
		if (result.getThreadGroups() != null) {
			for (SameTypeThreads group : result.getThreadGroups()) {
				builder.append("<tr><td>").append(ThreadUtil.escapeHtml(group.getType())).append("</td><td>")
						.append(group.getThreads().size()).append("</td><td>").append(statesText(group.getThreadStates())).append("</td></tr>");
			}
		}
		builder.append("</table>");
		// The daemon table appears only when the result carries a daemon grouping.
		if (result.getThreadsDaemonStatus() != null) {
			builder.append("<h3>Daemon and non-daemon threads</h3>").append(statesTable(result.getThreadsDaemonStatus()));
		}
		builder.append(patterns.getContent());
		builder.append("<h3>Call tree (where the threads are)</h3>").append(CallTreeHTMLBuilder.toCallTreeContent(result.getCallTreeBottomUp()));
		builder.append("<h3>All threads</h3><table border=\"1\"><tr><th>Thread</th><th>State</th><th>CPU %</th><th>Stack trace</th></tr>");
		for (FThread thread : dump.getThreads()) {
			// The CPU cell is left blank when no top -H figure was matched to the thread.
			builder.append("<tr><td>").append(PatternsHTMLBuilder.name(thread)).append("</td><td>").append(thread.getState())
					.append("</td><td>").append(thread.getAvgCPU() != null ? thread.getAvgCPU() : "").append("</td><td>")
					.append(PatternsHTMLBuilder.stack(thread)).append("</td></tr>");
		}
		return builder.append("</table>");
	}

	/**
	 * The comparison of several dumps: its problems, each dump's thread count and link, the
	 * counts by state and the threads found in the same condition in every dump.
	 */
	public static StringBuilder toMultiReport(MultiDumpAnalysisResult multiResult, ProblemPrinter problemPrinter) {
		// The findings are built before the page so that their problem counts are filed in
		// problemPrinter before buildHeader runs. They are still appended after the dump table, at
		// the end.
		StringBuilder findings = new StringBuilder();
		if (multiResult.isThreadCountGrowing()) {
			findings.append(problemPrinter.addProblemCount(PCDescriptionFactory.buildGrowingThreadsDesc(problemPrinter, multiResult.getThreadCounts())));
		}
		if (multiResult.getBlockedInAllDumps() != null && !multiResult.getBlockedInAllDumps().isEmpty()) {
			findings.append(problemPrinter.addProblemCount(PCDescriptionFactory.buildBlockedInAllDumpsDesc(problemPrinter, multiResult.getBlockedInAllDumps())));
			findings.append("<h3>Threads BLOCKED in every dump</h3>").append(PatternsHTMLBuilder.threadTable(multiResult.getBlockedInAllDumps()));
		}
		if (multiResult.getRunnableInAllDumps() != null && !multiResult.getRunnableInAllDumps().isEmpty()) {
			findings.append(problemPrinter.addProblemCount(PCDescriptionFactory.buildRunnableInAllDumpsDesc(problemPrinter, multiResult.getRunnableInAllDumps())));
			findings.append("<h3>Threads running the same method in every dump</h3>").append(PatternsHTMLBuilder.threadTable(multiResult.getRunnableInAllDumps()));
		}
		StringBuilder builder = new StringBuilder("<h2>Comparison of ").append(multiResult.getAnalysisResults().size()).append(" thread dumps</h2>");
		builder.append(problemPrinter.buildHeader(multiResult));
		builder.append("<table border=\"1\"><tr><th>Dump</th><th>File</th><th>Threads</th></tr>");
		// dumpId starts at 1 and serves both as the link parameter and, minus one, as the index
		// into getThreadCounts. That list must therefore follow the order of getAnalysisResults.
		int dumpId = 1;
		for (AnalysisResult result : multiResult.getAnalysisResults()) {
			builder.append("<tr><td><a href=\"ft-thread-report.jsp?dumpId=").append(dumpId).append("\">Dump ").append(dumpId)
					.append("</a></td><td>").append(ThreadUtil.escapeHtml(result.getOriginalFileName())).append("</td><td>")
					.append(multiResult.getThreadCounts().get(dumpId - 1)).append("</td></tr>");
			dumpId++;
		}
		builder.append("</table><h3>Threads by state</h3>").append(ThreadCountHTMLBuilder.toThreadCountContent(multiResult));
		return builder.append(findings);
	}

	private static StringBuilder statesTable(List<SameTypeThreads> groups) {
		StringBuilder builder = new StringBuilder("<table border=\"1\">");
		if (groups != null) {
			// Each percentage is taken against the total of all groups passed in, so the rows of
			// one table add up to about 100.
			int total = getTotalThreadsCount(groups);
			for (SameTypeThreads group : groups) {
				builder.append("<tr><td>").append(ThreadUtil.escapeHtml(group.getType())).append("</td><td>").append(group.getThreads().size())
						.append("</td><td>").append(getPercentageFloat(group.getThreads().size(), total)).append("%</td></tr>");
			}
		}
		return builder.append("</table>");
	}

	private static String statesText(List<SameTypeThreads> states) {
		StringBuilder builder = new StringBuilder();
		if (states == null) return "";
		for (SameTypeThreads state : states) {
			// A separator is added only once the builder holds text, which gives "RUNNABLE: 3,
			// WAITING: 2".
			builder.append(builder.length() > 0 ? ", " : "").append(state.getType()).append(": ").append(state.getThreads().size());
		}
		return builder.toString();
	}
}
