/*
 * Builds the ProblemCountDescription for each thread-dump finding. Each public builder picks a
 * severity and a Pattern and writes the sentence from its inputs. It then calls build, which
 * escapes the sentence for HTML, appends an optional raw HTML suffix and passes both forms to
 * ProblemPrinter.buildProblemCountDescription. The class holds no state; whatever is recorded
 * lives in the ProblemPrinter passed in.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.analyzer.ExceptionCode;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.entity.Severity;

import java.util.List;

/**
 * The texts of the thread-dump findings. Each finding gets the plain text for the API and the
 * yCrash header, and the same text HTML-escaped for the report.
 */
public class PCDescriptionFactory {

	/**
	 * Always a WARNING, with no HTML suffix.
	 */
	public static ProblemCountDescription buildThreadPoolDesc(ProblemPrinter pp, String threadGroup) {
		return build(pp, Severity.WARNING, Pattern.PORTFOLIO, "More than 90% of the threads in the pool '" + threadGroup
				+ "' are waiting. The pool may be larger than the load needs.", "");
	}

	/**
	 * anchor is an open link tag ending in "&lt;u"; the finding closes it around its own link
	 * text.
	 */
	public static ProblemCountDescription buildThreadPoolBlockedDesc(ProblemPrinter pp, String threadGroup, String anchor) {
		// The pool name in the sentence is escaped, but the anchor goes into the suffix, which
		// build appends after escaping. The link markup therefore reaches the page as written,
		// closed here with ">See the threads</u></a>".
		return build(pp, Severity.DANGER, Pattern.TRAFFIC_JAM, "More than 90% of the threads in the pool '" + threadGroup
				+ "' are BLOCKED.", " " + anchor + ">See the threads</u></a>");
	}

	/**
	 * The severity comes from the caller, which chooses it by comparing count with the
	 * orchestrator's two thread-count limits.
	 */
	public static ProblemCountDescription buildThreadCountDesc(ProblemPrinter pp, Severity severity, int count) {
		return build(pp, severity, Pattern.PORTFOLIO, "The application has " + count
				+ " threads. Each thread takes memory for its stack; check for a thread leak.", "");
	}

	public static ProblemCountDescription buildDeadlockDesc(ProblemPrinter pp, FThread first, FThread second) {
		return build(pp, Severity.DANGER, Pattern.DEADLOCK, "Threads '" + first.getName() + "' and '" + second.getName()
				+ "' are in a deadlock: each waits for a lock the other holds. Neither can ever proceed.", "");
	}

	public static ProblemCountDescription buildCircularDeadlockDesc(ProblemPrinter pp, List<FThread> threads) {
		return build(pp, Severity.DANGER, Pattern.CIRCULAR_DEADLOCK, threads.size() + " threads wait for each other in a circle ("
				+ names(threads) + "). None of them can ever proceed.", "");
	}

	public static ProblemCountDescription buildBlockedDesc(ProblemPrinter pp, FThread blocker, int blockedCount) {
		// 10 or more blocked threads (BLOCKED_DANGER_COUNT) give DANGER, so 10 is DANGER and 9 is
		// WARNING.
		Severity severity = blockedCount >= PatternsHTMLBuilder.BLOCKED_DANGER_COUNT ? Severity.DANGER : Severity.WARNING;
		return build(pp, severity, Pattern.TRAFFIC_JAM, blockedCount + " threads are blocked by the thread '"
				+ blocker.getName() + "', which holds a lock they wait for.", "");
	}

	public static ProblemCountDescription buildFinalizerDesc(ProblemPrinter pp, FThread finalizer, boolean blocked) {
		// With blocked true the sentence says the thread is blocked by another thread; with false
		// it names the method the finalizer is in.
		return build(pp, Severity.DANGER, Pattern.LEPRECHAUN, "The '" + finalizer.getName() + "' thread is "
				+ (blocked ? "blocked by another thread" : "stuck in " + finalizer.getCurrentMethodName())
				+ ". Objects awaiting finalization pile up in memory and can lead to OutOfMemoryError.", "");
	}

	public static ProblemCountDescription buildCPUThreadDesc(ProblemPrinter pp, FThread thread) {
		// The CPU figure is written as getAvgCPU returns it, followed by a percent sign.
		return build(pp, Severity.DANGER, Pattern.ATHLETE, "The thread '" + thread.getName() + "' consumes "
				+ thread.getAvgCPU() + "% CPU, in " + thread.getCurrentMethodName() + ".", "");
	}

	public static ProblemCountDescription buildGCThreadsDesc(ProblemPrinter pp, Severity severity, int count) {
		return build(pp, severity, Pattern.SCAVENGERS, "The JVM runs " + count
				+ " GC threads. Too many GC threads compete for the CPU; set -XX:ParallelGCThreads and -XX:ConcGCThreads.", "");
	}

	public static ProblemCountDescription buildRSIDesc(ProblemPrinter pp, int count, String method) {
		return build(pp, Severity.WARNING, Pattern.RSI, count + " threads show the same stack trace, in " + method
				+ ". They may all wait for the same slow resource.", "");
	}

	public static ProblemCountDescription buildLengthyDesc(ProblemPrinter pp, FThread thread, int depth) {
		return build(pp, Severity.WARNING, Pattern.LENGTHY, "The thread '" + thread.getName() + "' has " + depth
				+ " frames; very deep recursion can end in StackOverflowError.", "");
	}

	public static ProblemCountDescription buildExceptionDesc(ProblemPrinter pp, ExceptionCode code, int count) {
		// Only the OutOfMemoryError and StackOverflowError codes give DANGER; every other code
		// gives WARNING.
		boolean error = code == ExceptionCode.OUT_OF_MEMORY_ERROR || code == ExceptionCode.STACK_OVERFLOW_ERROR;
		return build(pp, error ? Severity.DANGER : Severity.WARNING, Pattern.EXCEPTION, count + " threads are in "
				+ code.getFrame() + ".", "");
	}

	public static ProblemCountDescription buildGrowingThreadsDesc(ProblemPrinter pp, List<Integer> counts) {
		// The list is written with List.toString, so the sentence reads like "grows from dump to
		// dump [120, 180, 260]".
		return build(pp, Severity.WARNING, Pattern.ADDITIVES, "The thread count grows from dump to dump " + counts
				+ "; check for a thread leak.", "");
	}

	public static ProblemCountDescription buildBlockedInAllDumpsDesc(ProblemPrinter pp, List<FThread> threads) {
		return build(pp, Severity.DANGER, Pattern.ATHEROSCLEROSIS, threads.size() + " threads are BLOCKED in every dump ("
				+ names(threads) + ").", "");
	}

	public static ProblemCountDescription buildRunnableInAllDumpsDesc(ProblemPrinter pp, List<FThread> threads) {
		return build(pp, Severity.WARNING, Pattern.CONSUMPTION, threads.size()
				+ " threads run in the same method in every dump and may be spinning on the CPU (" + names(threads) + ").", "");
	}

	private static ProblemCountDescription build(ProblemPrinter pp, Severity severity, Pattern pattern, String text, String htmlSuffix) {
		// Only the sentence is escaped; htmlSuffix is appended raw. The same HTML string fills
		// three arguments and the plain text fills two.
		String html = ThreadUtil.escapeHtml(text) + htmlSuffix;
		return pp.buildProblemCountDescription(severity, pattern, html, html, html, text, text);
	}

	private static String names(List<FThread> threads) {
		// Names are joined with ", " and left unescaped here, because build escapes the whole
		// sentence afterwards.
		StringBuilder builder = new StringBuilder();
		for (FThread thread : threads) {
			if (builder.length() > 0) builder.append(", ");
			builder.append(thread.getName());
		}
		return builder.toString();
	}
}
