/*
 * Groups threads whose stack is deeper than LENGTHY_FRAMES by their exact depth, keyed by the
 * depth as text; a thread without a stack has depth 0.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;

/**
 * Threads with more than LENGTHY_FRAMES frames, grouped by their depth, deepest first.
 */
public class LengthyStackTraceAnalyzer extends BaseFastThreadAnalyzer {

	public static final int LENGTHY_FRAMES = 200;

	@Override
	protected Object doAnalyze(ThreadDump threadDump) {
		return group(threadDump.getThreads(), thread -> {
			int depth = depth(thread);
			// Depth 250 gives key "250"; shallower threads get null. The sort parses keys back to
			// numbers, so "1000" comes before "250", which string order would reverse.
			return depth > LENGTHY_FRAMES ? String.valueOf(depth) : null;
		}).stream().sorted((a, b) -> Integer.parseInt(b.getType()) - Integer.parseInt(a.getType()))
				.collect(java.util.stream.Collectors.toList());
	}

	public static int depth(FThread thread) {
		return thread.getStackTrace() == null ? 0 : thread.getStackTrace().getFrames().size();
	}
}
