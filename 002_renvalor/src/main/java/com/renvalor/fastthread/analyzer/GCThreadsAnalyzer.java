/*
 * Picks out the garbage collector's threads in one dump by matching each thread's name through
 * GCThreadType.parseGCThreadType, and returns them in dump order.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.GCThreadType;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The garbage collector's threads, recognised by name, and how many there are of each type.
 */
public class GCThreadsAnalyzer extends BaseFastThreadAnalyzer {

	/**
	 * Tally per GC thread type, in order of first appearance; it lives on the instance, so
	 * analyzing a second dump with the same object adds to the earlier counts.
	 */
	private Map<GCThreadType, AtomicInteger> gcThreadTypeCount = new LinkedHashMap<GCThreadType, AtomicInteger>();

	@Override
	protected Object doAnalyze(ThreadDump threadDump) {
		List<FThread> gcThreads = new ArrayList<FThread>();
		for (FThread thread : threadDump.getThreads()) {
			GCThreadType type = GCThreadType.parseGCThreadType(thread.getName());
			if (type == null) continue;
			gcThreads.add(thread);
			gcThreadTypeCount.computeIfAbsent(type, key -> new AtomicInteger()).incrementAndGet();
		}
		return gcThreads;
	}

	public Map<GCThreadType, AtomicInteger> getGcThreadTypeCount() {
		return gcThreadTypeCount;
	}
}
