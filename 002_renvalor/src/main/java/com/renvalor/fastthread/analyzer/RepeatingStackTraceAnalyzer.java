/*
 * Finds threads in one dump whose frame lists are equal, using the list itself as the map key, so
 * equality is element by element in order.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Threads whose frames are identical, in groups of at least MIN_THREADS, largest first. Threads
 * with fewer than MIN_FRAMES frames (idle JVM threads) are not compared.
 */
public class RepeatingStackTraceAnalyzer extends BaseFastThreadAnalyzer {

	public static final int MIN_THREADS = 2;
	public static final int MIN_FRAMES = 3;

	@Override
	protected Object doAnalyze(ThreadDump threadDump) {
		Map<List<String>, RepeatingStackTraceThreads> groups = new LinkedHashMap<List<String>, RepeatingStackTraceThreads>();
		for (FThread thread : threadDump.getThreads()) {
			if (thread.getStackTrace() == null) continue;
			List<String> frames = thread.getStackTrace().getFrames();
			if (frames.size() < MIN_FRAMES) continue;
			// The first thread with a given frame list creates the group from that list; later
			// equal lists reuse it.
			groups.computeIfAbsent(frames, RepeatingStackTraceThreads::new).getThreads().add(thread);
		}
		List<RepeatingStackTraceThreads> result = new ArrayList<RepeatingStackTraceThreads>();
		for (RepeatingStackTraceThreads group : groups.values()) {
			// A lone stack is no repetition, so groups below MIN_THREADS are dropped; groups of
			// equal size keep first-seen order, as the sort is stable.
			if (group.getThreads().size() >= MIN_THREADS) result.add(group);
		}
		result.sort((a, b) -> b.getThreads().size() - a.getThreads().size());
		return result;
	}
}
