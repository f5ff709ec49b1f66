package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A failure inside one analyzer is logged and gives null, so the other analyzers still run.
 */
public abstract class BaseFastThreadAnalyzer implements FastThreadAnalyzer {

	private static final Logger s_logger = LogManager.getLogger(BaseFastThreadAnalyzer.class);

	@Override
	public Object analyze(ThreadDump threadDump) {
		try {
			return doAnalyze(threadDump);
		} catch (Exception e) {
			s_logger.error("Failed to analyze in " + getClass().getSimpleName() + " - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	protected abstract Object doAnalyze(ThreadDump threadDump);

	/**
	 * Groups the threads by key, largest group first (ties keep first-seen order). Threads whose
	 * key is null are left out.
	 */
	public static List<SameTypeThreads> group(List<FThread> threads, Function<FThread, String> key) {
		Map<String, SameTypeThreads> groups = new LinkedHashMap<String, SameTypeThreads>();
		for (FThread thread : threads) {
			String type = key.apply(thread);
			if (type == null) continue;
			groups.computeIfAbsent(type, SameTypeThreads::new).getThreads().add(thread);
		}
		List<SameTypeThreads> result = new ArrayList<SameTypeThreads>(groups.values());
		result.sort((a, b) -> b.getThreads().size() - a.getThreads().size());
		return result;
	}

	/**
	 * Only the groups with at least min threads.
	 */
	public static List<SameTypeThreads> atLeast(List<SameTypeThreads> groups, int min) {
		List<SameTypeThreads> result = new ArrayList<SameTypeThreads>();
		for (SameTypeThreads group : groups) {
			if (group.getThreads().size() >= min) result.add(group);
		}
		return result;
	}
}
