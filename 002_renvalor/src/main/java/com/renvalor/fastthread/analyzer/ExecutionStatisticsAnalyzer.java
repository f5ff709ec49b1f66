/*
 * Counts, for one dump, how many threads pass through each frame line, method, class and package.
 * doAnalyze builds all four maps with count, each keyed by a different cut of the frame text made
 * by method and before. It keeps the maps in fields for the getters and returns the line map; the
 * getters give null until it has run.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * How many threads pass through each line of code, method, class and package, most used first.
 * A thread counts once per key even when it passes several times.
 */
public class ExecutionStatisticsAnalyzer extends BaseFastThreadAnalyzer {

	private Map<String, List<FThread>> mostUsedLOC;
	private Map<String, List<FThread>> mostUsedMethod;
	private Map<String, List<FThread>> mostUsedClass;
	private Map<String, List<FThread>> mostUsedPackage;

	@Override
	protected Object doAnalyze(ThreadDump threadDump) {
		mostUsedLOC = count(threadDump, frame -> frame);
		mostUsedMethod = count(threadDump, ExecutionStatisticsAnalyzer::method);
		mostUsedClass = count(threadDump, frame -> before(method(frame)));
		// Two cuts on top of method: "a.b.C.m(C.java:3)" gives class "a.b.C" and package "a.b"; a
		// name without dots passes through unchanged.
		mostUsedPackage = count(threadDump, frame -> before(before(method(frame))));
		return mostUsedLOC;
	}

	/**
	 * "a.b.C.m(C.java:3)" gives "a.b.C.m".
	 */
	public static String method(String frame) {
		int bracket = frame.indexOf('(');
		return bracket < 0 ? frame : frame.substring(0, bracket);
	}

	/**
	 * Drops the last dotted segment, or returns the name whole when it has none.
	 */
	private static String before(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	private static Map<String, List<FThread>> count(ThreadDump threadDump, Function<String, String> key) {
		Map<String, List<FThread>> counts = new LinkedHashMap<String, List<FThread>>();
		for (FThread thread : threadDump.getThreads()) {
			if (thread.getStackTrace() == null) continue;
			// Keys this thread has already counted, so a recursive method adds the thread to its
			// list only once.
			Set<String> keys = new HashSet<String>();
			for (String frame : thread.getStackTrace().getFrames()) {
				String k = key.apply(frame);
				if (keys.add(k)) counts.computeIfAbsent(k, x -> new ArrayList<FThread>()).add(thread);
			}
		}
		List<Map.Entry<String, List<FThread>>> entries = new ArrayList<Map.Entry<String, List<FThread>>>(counts.entrySet());
		// Largest list first; the sort is stable, so equal counts keep the order in which keys
		// were first met.
		entries.sort((a, b) -> b.getValue().size() - a.getValue().size());
		Map<String, List<FThread>> sorted = new LinkedHashMap<String, List<FThread>>();
		for (Map.Entry<String, List<FThread>> entry : entries) {
			sorted.put(entry.getKey(), entry.getValue());
		}
		return sorted;
	}

	public Map<String, List<FThread>> getMostUsedLOC() {
		return mostUsedLOC;
	}

	public Map<String, List<FThread>> getMostUsedMethod() {
		return mostUsedMethod;
	}

	public Map<String, List<FThread>> getMostUsedClass() {
		return mostUsedClass;
	}

	public Map<String, List<FThread>> getMostUsedPackage() {
		return mostUsedPackage;
	}
}
