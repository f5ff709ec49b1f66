package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

/**
 * Compares the dumps of one JVM, taken one after the other. A thread is followed across the
 * dumps by its uniqueId (the OS thread id where the dump prints one).
 */
public class MultiDumpAnalyzer {

	public MultiDumpAnalysisResult analyze(List<AnalysisResult> results) {
		MultiDumpAnalysisResult multiResult = new MultiDumpAnalysisResult(results);
		multiResult.setAllAppliedPatterns(Pattern.getAllPatterns(Pattern.Type.MULTI_DUMP));
		List<Integer> threadCounts = new ArrayList<Integer>();
		boolean error = Boolean.FALSE;
		for (AnalysisResult result : results) {
			if (result.getThreadDump() == null || result.getThreadDump().getThreads().isEmpty()) {
				error = Boolean.TRUE;
				threadCounts.add(0);
			} else {
				threadCounts.add(result.getThreadDump().getThreads().size());
			}
		}
		multiResult.setErrorInComparativeAndChildReports(error);
		multiResult.setThreadCounts(threadCounts);
		if (error || results.size() < 2) {
			return multiResult;
		}
		boolean growing = Boolean.TRUE;
		for (int i = 1; i < threadCounts.size(); i++) {
			growing = growing && threadCounts.get(i) > threadCounts.get(i - 1);
		}
		multiResult.setThreadCountGrowing(growing);
		multiResult.setBlockedInAllDumps(inAllDumps(results, (first, other) -> other.getState() == ThreadState.BLOCKED));
		multiResult.setRunnableInAllDumps(inAllDumps(results, (first, other) -> isRunning(other)
				&& other.getCurrentMethodName().equals(first.getCurrentMethodName())));
		return multiResult;
	}

	/**
	 * Threads of the last dump for which the rule holds in every dump; the rule is given the
	 * thread as found in the last dump and in the dump being checked.
	 */
	private static List<FThread> inAllDumps(List<AnalysisResult> results, BiPredicate<FThread, FThread> rule) {
		List<FThread> threads = new ArrayList<FThread>();
		List<FThread> last = results.get(results.size() - 1).getThreadDump().getThreads();
		for (FThread thread : last) {
			boolean inAll = Boolean.TRUE;
			for (AnalysisResult result : results) {
				FThread other = find(result.getThreadDump().getThreads(), thread.uniqueId());
				if (other == null || !rule.test(thread, other)) {
					inAll = Boolean.FALSE;
					break;
				}
			}
			if (inAll) threads.add(thread);
		}
		return threads;
	}

	private static boolean isRunning(FThread thread) {
		return thread.getState() == ThreadState.RUNNABLE && thread.getStackTrace() != null
				&& !thread.getStackTrace().getFrames().isEmpty() && !RealRunnableAnalyzer.isIdle(thread.getCurrentMethodName());
	}

	private static FThread find(List<FThread> threads, String uniqueId) {
		for (FThread thread : threads) {
			if (thread.uniqueId().equals(uniqueId)) return thread;
		}
		return null;
	}
}
