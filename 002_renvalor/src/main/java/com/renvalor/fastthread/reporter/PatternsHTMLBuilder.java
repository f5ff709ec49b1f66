/*
 * Runs a fixed list of pattern checks over one dump's AnalysisResult. Each check files its
 * findings in the shared ProblemPrinter through add() and appends a titled HTML section to
 * content. build() runs the checks in order and catches a failure in each one, so one broken
 * section does not stop the rest. FastThreadHTMLReporter.toReport then reads getProblemPrinter and
 * getContent. The static helpers name, stack, threadTable and groupTable escape thread data for
 * the page, and the two tables cap their rows at MAX_ROWS.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.analyzer.BlockedTransitiveDependencyAnalyzer;
import com.renvalor.fastthread.analyzer.ExceptionCode;
import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.GCThreadType;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.entity.Severity;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Applies the problem rules to one dump's result, filing each finding in the ProblemPrinter, and
 * builds the report section of each pattern, with the finding's button at its top.
 */
public class PatternsHTMLBuilder {

	private static final Logger s_logger = LogManager.getLogger(PatternsHTMLBuilder.class);

	/**
	 * A thread at or above 50 percent average CPU is flagged, but only among the MAX_ROWS busiest
	 * threads.
	 */
	public static final float HIGH_CPU_PERCENTAGE = 50;
	public static final int BLOCKED_DANGER_COUNT = 10;
	/**
	 * A repeated stack trace is flagged only when both limits hold: at least 10 threads, and at
	 * least 30 percent of the dump's threads.
	 */
	public static final int RSI_MIN_THREADS = 10;
	public static final int RSI_MIN_PERCENTAGE = 30;
	public static final int MAX_ROWS = 20;

	private AnalysisResult result;
	private ProblemPrinter problemPrinter;
	/**
	 * Never cleared. Each build call appends to it, so a second call would add every section and
	 * file every finding again.
	 */
	private StringBuilder content = new StringBuilder();

	public PatternsHTMLBuilder(AnalysisResult result, ProblemPrinter problemPrinter) {
		this.result = result;
		this.problemPrinter = problemPrinter;
	}

	/**
	 * Runs once; a section that fails is logged and left out.
	 */
	public PatternsHTMLBuilder build() {
		// Without a parsed dump no check runs and content stays empty.
		if (result.getThreadDump() == null) return this;
		// The array order sets both the order of sections on the page and the order in which
		// findings are filed. A section that throws partway may still have filed the findings it
		// reached.
		Runnable[] sections = { this::threadCount, this::cpuThreads, this::deadlocks, this::circularDeadlocks,
				this::blockedThreads, this::finalizer, this::repeatingStackTraces, this::sameMethod, this::gcThreads,
				this::lengthy, this::exceptions };
		for (Runnable section : sections) {
			try {
				section.run();
			} catch (Exception e) {
				s_logger.error("Failed to build a pattern section - " + ExceptionUtil.getDetails(e));
			}
		}
		return this;
	}

	/**
	 * The higher limit is checked first, so a count above both gives only the DANGER finding.
	 */
	private void threadCount() {
		int count = result.getThreadDump().getThreads().size();
		if (count > ThreadDumpAnalysisOrchestrator.SEVERE_THREADS_THRESHOLD_COUNT) {
			content.append(add(PCDescriptionFactory.buildThreadCountDesc(problemPrinter, Severity.DANGER, count)));
		} else if (count > ThreadDumpAnalysisOrchestrator.WARNING_THREADS_THRESHOLD_COUNT) {
			content.append(add(PCDescriptionFactory.buildThreadCountDesc(problemPrinter, Severity.WARNING, count)));
		}
	}

	/**
	 * With top -H figures, the threads by CPU; without, the threads really running.
	 */
	private void cpuThreads() {
		StringBuilder section = new StringBuilder();
		if (result.getThreadDump().isTopStatsPresent()) {
			List<FThread> threads = new ArrayList<FThread>();
			for (FThread thread : result.getThreadDump().getThreads()) {
				if (thread.getAvgCPU() != null) threads.add(thread);
			}
			// Sorts from highest CPU down. The filter above keeps null values out of this
			// comparator, which unboxes both figures.
			threads.sort((a, b) -> Float.compare(b.getAvgCPU(), a.getAvgCPU()));
			section.append("<table border=\"1\"><tr><th>Thread</th><th>CPU %</th><th>Memory %</th><th>State</th><th>Method</th></tr>");
			for (FThread thread : threads.subList(0, Math.min(MAX_ROWS, threads.size()))) {
				if (thread.getAvgCPU() >= HIGH_CPU_PERCENTAGE) {
					// Each button is inserted at the front of the section, so the last one
					// inserted ends up on top. With threads at 90 and 60 percent, the 60 percent
					// button appears above the 90 percent one.
					section.insert(0, add(PCDescriptionFactory.buildCPUThreadDesc(problemPrinter, thread)));
				}
				section.append("<tr><td>").append(name(thread)).append("</td><td>").append(thread.getAvgCPU())
						.append("</td><td>").append(thread.getAvgMemory()).append("</td><td>").append(thread.getState())
						.append("</td><td>").append(thread.getUICurrentMethodName()).append("</td></tr>");
			}
			section.append("</table>");
		} else if (result.getRealRunnableAppThreads() != null) {
			section.append("<p>").append(result.getRealRunnableAppThreads().size()).append(" threads are running (RUNNABLE and not waiting for input).</p>");
			section.append(threadTable(result.getRealRunnableAppThreads()));
		}
		// The title is written even when neither branch added a body.
		section("CPU consuming threads", section);
	}

	private void deadlocks() {
		List<BlockerBlocked> deadlocks = result.getDeadLocks();
		if (deadlocks == null || deadlocks.isEmpty()) return;
		StringBuilder section = new StringBuilder();
		// The list is read two entries at a time, and entries i and i + 1 form one deadlock. An
		// odd entry left over at the end is skipped.
		for (int i = 0; i + 1 < deadlocks.size(); i += 2) {
			// Only the first blocked thread of each entry is named in the finding and shown below.
			FThread first = deadlocks.get(i).getBlocked().get(0);
			FThread second = deadlocks.get(i + 1).getBlocked().get(0);
			section.append(add(PCDescriptionFactory.buildDeadlockDesc(problemPrinter, first, second)));
			for (BlockerBlocked deadlock : deadlocks.subList(i, i + 2)) {
				FThread blocked = deadlock.getBlocked().get(0);
				section.append("<p>").append(name(blocked)).append(" waits for ").append(ThreadUtil.escapeHtml(deadlock.getLock().toString()))
						.append(" held by ").append(name(deadlock.getBlocker())).append("</p>").append(stack(blocked));
			}
		}
		section("Deadlock", section);
	}

	private void circularDeadlocks() {
		if (result.getCircularDeadLocks() == null || result.getCircularDeadLocks().isEmpty()) return;
		StringBuilder section = new StringBuilder();
		for (List<FThread> cycle : result.getCircularDeadLocks()) {
			section.append(add(PCDescriptionFactory.buildCircularDeadlockDesc(problemPrinter, cycle)));
			section.append(threadTable(cycle));
		}
		section("Circular deadlock", section);
	}

	private void blockedThreads() {
		if (result.getTransitiveLocks() == null || result.getTransitiveLocks().isEmpty()) return;
		StringBuilder section = new StringBuilder();
		for (Node<FThread> tree : result.getTransitiveLocks()) {
			section.append(add(PCDescriptionFactory.buildBlockedDesc(problemPrinter, tree.getEntity(),
					BlockedTransitiveDependencyAnalyzer.size(tree) - 1)));
			section.append("<ul>").append(tree(tree)).append("</ul>");
		}
		section("Blocked threads", section);
	}

	/**
	 * Recurses through the whole tree with no depth cap. A node with children is shown holding a
	 * lock and blocking each child beneath it.
	 */
	private StringBuilder tree(Node<FThread> node) {
		FThread thread = node.getEntity();
		StringBuilder builder = new StringBuilder("<li>").append(name(thread)).append(" (").append(thread.getState())
				.append(") ");
		if (node.getChildNodes() != null) {
			builder.append("holds the lock taken in ").append(thread.getUIBlockingMethodName()).append(" and blocks:<ul>");
			for (Node<FThread> child : node.getChildNodes()) {
				builder.append(tree(child));
			}
			builder.append("</ul>");
		}
		return builder.append("</li>");
	}

	private void finalizer() {
		StringBuilder section = new StringBuilder();
		// A blocked finalizer takes priority over a nomad finalizer, so at most one finalizer
		// finding is filed.
		if (result.getBlockedFinalizerRootNodes() != null && !result.getBlockedFinalizerRootNodes().isEmpty()) {
			FThread finalizer = findFinalizer();
			section.append(add(PCDescriptionFactory.buildFinalizerDesc(problemPrinter, finalizer, Boolean.TRUE)));
			section.append(stack(finalizer));
		} else if (result.getNomadFinalizer() != null) {
			section.append(add(PCDescriptionFactory.buildFinalizerDesc(problemPrinter, result.getNomadFinalizer(), Boolean.FALSE)));
			section.append(stack(result.getNomadFinalizer()));
		}
		// Unlike most sections, this one is left out entirely when there is no finding.
		if (section.length() > 0) section("Finalizer", section);
	}

	/**
	 * Matches the exact thread name "Finalizer" and returns null if no thread has it. name and
	 * stack turn null into empty text.
	 */
	private FThread findFinalizer() {
		for (FThread thread : result.getThreadDump().getThreads()) {
			if ("Finalizer".equals(thread.getName())) return thread;
		}
		return null;
	}

	private void repeatingStackTraces() {
		if (result.getSameStackTraceObjects() == null || result.getSameStackTraceObjects().isEmpty()) return;
		int total = result.getThreadDump().getThreads().size();
		StringBuilder section = new StringBuilder("<table border=\"1\"><tr><th>Threads</th><th>Stack trace</th></tr>");
		// Only the first MAX_ROWS groups are checked and shown.
		for (RepeatingStackTraceThreads group : first(result.getSameStackTraceObjects())) {
			int count = group.getThreads().size();
			// The method named in the finding is taken from the group's first thread.
			String method = group.getThreads().get(0).getCurrentMethodName();
			// Integers are compared to avoid rounding in a division. With 40 threads in the dump,
			// a group of 12 passes (1200 >= 1200), but a group of 11 does not (1100 < 1200).
			if (count >= RSI_MIN_THREADS && count * 100 >= total * RSI_MIN_PERCENTAGE) {
				section.insert(0, add(PCDescriptionFactory.buildRSIDesc(problemPrinter, count, method)));
			}
			section.append("<tr><td>").append(count).append("</td><td><pre>")
					.append(ThreadUtil.escapeHtml(String.join("\n", group.getFrames()))).append("</pre></td></tr>");
		}
		section("Repeating stack traces", section.append("</table>"));
	}

	private void sameMethod() {
		if (result.getSameMethodThreads() == null || result.getSameMethodThreads().isEmpty()) return;
		section("Threads in the same method", groupTable("Method", result.getSameMethodThreads()));
	}

	private void gcThreads() {
		if (result.getGCThreads() == null || result.getGCThreads().isEmpty()) return;
		int count = result.getGCThreads().size();
		StringBuilder section = new StringBuilder();
		// The higher limit is checked first, so a count above both gives only DANGER.
		if (count > ThreadDumpAnalysisOrchestrator.GC_THREAD_LIMIT_WARNING) {
			section.append(add(PCDescriptionFactory.buildGCThreadsDesc(problemPrinter, Severity.DANGER, count)));
		} else if (count > ThreadDumpAnalysisOrchestrator.GC_THREAD_LIMIT) {
			section.append(add(PCDescriptionFactory.buildGCThreadsDesc(problemPrinter, Severity.WARNING, count)));
		}
		section.append("<table border=\"1\"><tr><th>GC thread type</th><th>Count</th></tr>");
		// The table of GC thread types appears whether or not a finding was filed.
		for (Map.Entry<GCThreadType, AtomicInteger> entry : result.getGcThreadTypeCount().entrySet()) {
			section.append("<tr><td>").append(entry.getKey().getDisplayText()).append("</td><td>").append(entry.getValue()).append("</td></tr>");
		}
		section("GC threads: " + count, section.append("</table>"));
	}

	private void lengthy() {
		if (result.getLengthyThreads() == null || result.getLengthyThreads().isEmpty()) return;
		StringBuilder section = new StringBuilder();
		for (SameTypeThreads group : result.getLengthyThreads()) {
			for (FThread thread : group.getThreads()) {
				// The group type holds the stack depth as text. A non-numeric type throws, build's
				// catch drops the section, and the findings filed before the throw stay filed.
				section.append(add(PCDescriptionFactory.buildLengthyDesc(problemPrinter, thread, Integer.parseInt(group.getType()))));
			}
		}
		section("Lengthy stack traces", section);
	}

	private void exceptions() {
		if (result.getExceptionThreads() == null || result.getExceptionThreads().isEmpty()) return;
		// A LinkedHashMap keeps the codes in the order they are first met while walking
		// getExceptionThreads, so the findings follow that order.
		Map<ExceptionCode, List<FThread>> byCode = new LinkedHashMap<ExceptionCode, List<FThread>>();
		for (Map.Entry<FThread, ExceptionCode> entry : result.getExceptionThreads().entrySet()) {
			byCode.computeIfAbsent(entry.getValue(), key -> new ArrayList<FThread>()).add(entry.getKey());
		}
		StringBuilder section = new StringBuilder();
		for (Map.Entry<ExceptionCode, List<FThread>> entry : byCode.entrySet()) {
			section.append(add(PCDescriptionFactory.buildExceptionDesc(problemPrinter, entry.getKey(), entry.getValue().size())));
			section.append(threadTable(entry.getValue()));
		}
		section("Exceptions", section);
	}

	/**
	 * Files the finding and returns the HTML that addProblemCount gives back, which the caller
	 * places in its section.
	 */
	private String add(com.renvalor.fastthread.entity.ProblemCountDescription description) {
		return problemPrinter.addProblemCount(description);
	}

	private void section(String title, StringBuilder body) {
		content.append("<h3>").append(ThreadUtil.escapeHtml(title)).append("</h3>").append(body);
	}

	/**
	 * Returns a view of at most MAX_ROWS items. A shorter list comes back whole.
	 */
	private static <T> List<T> first(List<T> list) {
		return list.subList(0, Math.min(MAX_ROWS, list.size()));
	}

	public static StringBuilder groupTable(String title, List<SameTypeThreads> groups) {
		// The title is appended unescaped; the caller here passes fixed text.
		StringBuilder builder = new StringBuilder("<table border=\"1\"><tr><th>").append(title).append("</th><th>Threads</th><th>Names</th></tr>");
		for (SameTypeThreads group : first(groups)) {
			StringBuilder names = new StringBuilder();
			for (FThread thread : first(group.getThreads())) {
				names.append(names.length() > 0 ? ", " : "").append(name(thread));
			}
			builder.append("<tr><td>").append(ThreadUtil.escapeHtml(group.getType())).append("</td><td>").append(group.getThreads().size())
					.append("</td><td>").append(names).append("</td></tr>");
		}
		return builder.append("</table>");
	}

	public static StringBuilder threadTable(List<FThread> threads) {
		StringBuilder builder = new StringBuilder("<table border=\"1\"><tr><th>Thread</th><th>State</th><th>Stack trace</th></tr>");
		for (FThread thread : first(threads)) {
			builder.append("<tr><td>").append(name(thread)).append("</td><td>").append(thread.getState()).append("</td><td>")
					.append(stack(thread)).append("</td></tr>");
		}
		return builder.append("</table>");
	}

	/**
	 * A null thread gives an empty string. Otherwise the thread's smart name is escaped.
	 */
	public static String name(FThread thread) {
		return thread == null ? "" : ThreadUtil.escapeHtml(thread.getSmartName());
	}

	public static String stack(FThread thread) {
		// Escapes the text from the stack trace's toString and wraps it in a pre block so its line
		// breaks show.
		if (thread == null || thread.getStackTrace() == null) return "";
		return "<pre>" + ThreadUtil.escapeHtml(thread.getStackTrace().toString()) + "</pre>";
	}

	public ProblemPrinter getProblemPrinter() {
		return problemPrinter;
	}

	public StringBuilder getContent() {
		return content;
	}
}
