package com.renvalor.fastthread.parser;

import com.renvalor.diamondgc.entity.JVMHeapStats;

import java.util.Iterator;
import java.util.regex.Matcher;

/**
 * Reads the heap summary the JVM prints (jcmd GC.heap_info, or the "Heap" block after a kill -3
 * thread dump) into sizes in KB: each generation's total as its size and its used part as its
 * peak, Metaspace's committed and used. Without a whole-heap line (G1), the overall figures are
 * the young and old sums.
 */
public class HeapStatsParser {

	private static final java.util.regex.Pattern SIZE = java.util.regex.Pattern.compile("(total|used|committed|capacity) (\\d+)([KMG]?)");
	private static final String[] YOUNG = { "PSYoungGen", "def new generation", "par new generation" };
	private static final String[] OLD = { "ParOldGen", "PSOldGen", "tenured generation", "concurrent mark-sweep generation" };
	private static final String[] PERM = { "PSPermGen", "compacting perm gen", "concurrent-mark-sweep perm gen" };
	private static final String[] OVERALL = { "garbage-first heap", "ZHeap", "Shenandoah" };

	public static JVMHeapStats parseHeapStats(Iterator<String> iterator) {
		JVMHeapStats heapStats = new JVMHeapStats();
		boolean overallSeen = false;
		while (iterator.hasNext()) {
			String line = iterator.next();
			if (line == null) continue;
			String text = line.trim();
			if (startsWith(text, YOUNG)) {
				heapStats.setYoungGenSize(kb(text, "total"));
				heapStats.setPeakYoungGenSize(kb(text, "used"));
			} else if (startsWith(text, OLD)) {
				heapStats.setOldGenSize(kb(text, "total"));
				heapStats.setPeakOldGenSize(kb(text, "used"));
			} else if (startsWith(text, PERM)) {
				heapStats.setPermGenSize(kb(text, "total"));
				heapStats.setPeakPermGenSize(kb(text, "used"));
			} else if (text.startsWith("Metaspace")) {
				heapStats.setMetaSpaceSize(kb(text, "committed"));
				heapStats.setPeakMetaSpaceSize(kb(text, "used"));
			} else if (startsWith(text, OVERALL)) {
				overallSeen = true;
				heapStats.setOverallSize(Math.max(kb(text, "total"), kb(text, "capacity")));
				heapStats.setPeakOverallSize(kb(text, "used"));
			}
		}
		if (!overallSeen) {
			heapStats.setOverallSize(heapStats.getYoungGenSize() + heapStats.getOldGenSize());
			heapStats.setPeakOverallSize(heapStats.getPeakYoungGenSize() + heapStats.getPeakOldGenSize());
		}
		return heapStats;
	}

	private static boolean startsWith(String text, String[] prefixes) {
		for (String prefix : prefixes) {
			if (text.startsWith(prefix)) return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * The size after the word, e.g. "total 76288K" gives 76288; M and G are turned into KB.
	 */
	private static long kb(String text, String word) {
		Matcher matcher = SIZE.matcher(text);
		while (matcher.find()) {
			if (!matcher.group(1).equals(word)) continue;
			long value = Long.parseLong(matcher.group(2));
			switch (matcher.group(3)) {
			case "M":
				return value * 1024;
			case "G":
				return value * 1024 * 1024;
			case "":
				return value / 1024;
			default:
				return value;
			}
		}
		return 0;
	}
}
