package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEvent.Space;
import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.diamondgc.reporter.DataFormatter;

import java.util.List;

/**
 * Reads a GC log in the format its lines show, then lists its problems against the pause time
 * and throughput limits, and heap tuning tips.
 */
public class GCAnalyzer {

	public static final String UNKNOWN_FORMAT = "No GC log lines found. Send a -Xlog:gc* log, a -XX:+PrintGCDetails log or jstat -gc output";
	public static final String THROUGHPUT_PROBLEM = "Our analysis tells that your application is spending too much time on GC.";
	public static final String PAUSE_PROBLEM = "Our analysis tells that your application suffers long GC pauses.";
	/**
	 * Heap use after GC, as a share of the heap, from which a larger heap is advised.
	 */
	public static final double HEAP_FULL_AFTER_GC = 0.8;

	/**
	 * @param pauseTimeLimit longest acceptable pause, in seconds
	 * @param throughputLimit lowest acceptable throughput, in percent
	 * @throws IllegalArgumentException when no line is of a known format
	 */
	public static GCAnalysisResult analyze(List<String> lines, String fileName, float pauseTimeLimit, float throughputLimit) {
		GCParserType parserType = GCParserType.detect(lines);
		if (parserType == null) {
			throw new IllegalArgumentException(UNKNOWN_FORMAT);
		}
		GCAnalysisResult result = parserType.newParser().parse(lines);
		result.setParserType(parserType);
		result.setFileName(fileName);

		Float throughput = result.getThroughputPercentage();
		if (throughput != null && throughput < throughputLimit) {
			result.getProblems().add(THROUGHPUT_PROBLEM + " GC throughput is " + DataFormatter.decimalFormat(throughput)
					+ "%, below the limit of " + throughputLimit + "%.");
		}
		if (result.getMaxPauseTime() > pauseTimeLimit * 1000) {
			result.getProblems().add(PAUSE_PROBLEM + " The longest pause took "
					+ DataFormatter.decimalFormat(result.getMaxPauseTime() / 1000) + " secs, above the limit of "
					+ pauseTimeLimit + " secs.");
		}
		addHeapTuningTips(result);
		return result;
	}

	private static void addHeapTuningTips(GCAnalysisResult result) {
		List<String> tips = result.getHeapTuningTips();
		if (result.getExplicitGCCount() > 0) {
			tips.add("System.gc() was called " + result.getExplicitGCCount() + " time(s), and each call ran a full GC."
					+ " Remove these calls, or start the JVM with -XX:+DisableExplicitGC.");
		}
		int fullGCs = result.getFullGCCount() - result.getExplicitGCCount();
		if (fullGCs > 0) {
			tips.add(fullGCs + " full GC(s) ran because the heap filled up. Full GCs stop the whole application:"
					+ " give the heap more room (-Xmx) or find out what fills it.");
		}
		double fullest = 0;
		for (GCEvent event : result.getEvents()) {
			if (event.getCapacity(Space.HEAP) > 0) {
				fullest = Math.max(fullest, (double) event.getAfter(Space.HEAP) / event.getCapacity(Space.HEAP));
			}
		}
		if (fullest >= HEAP_FULL_AFTER_GC) {
			tips.add("Even after GC the heap was up to " + Math.round(fullest * 100)
					+ "% full. Increase the heap size (-Xmx).");
		}
	}
}
