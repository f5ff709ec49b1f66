/*
 * Runs GCAnalyzer.analyze over small logs in three formats and checks what comes back: the
 * detected parser, pause counts and times, duration, throughput, allocation and heap sizes. The
 * formats are JDK 8 -XX:+PrintGCDetails lines, jstat samples and unified -Xlog lines, plus one log
 * written by a child JVM. Each call passes the lines, a file name, a pause limit in seconds and a
 * throughput limit in percent. Those two limits decide only which problems are listed. Text in no
 * known format is expected to raise IllegalArgumentException.
 */
package com.renvalor.diamondgc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.analyzer.GCAnalyzer;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.parser.GCParserType;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class GCLogParsersTest {

	/**
	 * Shared with GraphImageServletTest. It has three pauses of 0.1, 0.3 and 0.1 s, and the last
	 * one starts at 9.9 s uptime.
	 */
	static final List<String> JDK8_LOG = Arrays.asList(
			"CommandLine flags: -XX:+PrintGCDetails -XX:+PrintGCDateStamps -XX:+UseParallelGC",
			"2024-01-05T10:15:01.000+0000: 1.000: [GC (Allocation Failure) [PSYoungGen: 65536K->10240K(76288K)] 65536K->10248K(251392K), 0.1000000 secs] [Times: user=0.03 sys=0.01, real=0.10 secs]",
			"2024-01-05T10:15:05.000+0000: 5.000: [GC (Allocation Failure) [PSYoungGen: 75776K->10240K(76288K)] 75784K->40960K(251392K), 0.3000000 secs] [Times: user=0.03 sys=0.01, real=0.30 secs]",
			"2024-01-05T10:15:09.900+0000: 9.900: [Full GC (Ergonomics) [PSYoungGen: 10240K->0K(76288K)] [ParOldGen: 30720K->20480K(175104K)] 40960K->20480K(251392K), [Metaspace: 3000K->3000K(1056768K)], 0.1000000 secs] [Times: user=0.10 sys=0.00, real=0.10 secs]");

	/**
	 * This is the jstat -gc column header. The first jstat case puts "Timestamp " in front of it,
	 * as jstat -t does, so each sample row then starts with a time in seconds.
	 */
	static final String JSTAT_HEADER = "S0C    S1C    S0U    S1U      EC       EU        OC         OU       MC     MU    CCSC   CCSU   YGC     YGCT    FGC    FGCT     GCT";

	@Test
	public void jdk8LogGivesPausesThroughputAllocationAndSizes() {
		// A 5 s pause limit and a 90% throughput limit are loose enough that no problem is
		// expected for this log.
		GCAnalysisResult result = GCAnalyzer.analyze(JDK8_LOG, "gc.log", 5f, 90f);
		assertEquals(GCParserType.JDK8Parser, result.getParserType());
		assertEquals(3, result.getPauseCount());
		// 0.1 + 0.3 + 0.1 s gives 500 ms in total, and the longest pause is the 0.3 s one.
		assertEquals(500, result.getTotalPauseTime(), 1e-6);
		assertEquals(300, result.getMaxPauseTime(), 1e-6);
		assertEquals(1, result.getFullGCCount());
		// from 1.000 s to the end of the last pause at 10.000 s
		assertEquals(9000, result.getDuration(), 1e-6);
		// 1 - 500/9000 is about 94.44%, the figure the next test expects in its throughput
		// problem.
		assertEquals(100 * (1 - 500.0 / 9000), result.getThroughputPercentage(), 1e-3);
		// 65536 before the first GC, then the growth from 10248 to 75784, then none
		assertEquals(131072, result.getAllocatedSize().longValue());
		JVMHeapStats stats = result.getHeapStats();
		// Sizes are the capacities in parentheses (76288K young, 175104K old, 251392K overall).
		// Peaks are the largest before-GC usage: 75776K young from the second line and 30720K old
		// from the full GC.
		assertEquals(76288, stats.getYoungGenSize().longValue());
		assertEquals(75776, stats.getPeakYoungGenSize().longValue());
		assertEquals(175104, stats.getOldGenSize().longValue());
		assertEquals(30720, stats.getPeakOldGenSize().longValue());
		assertEquals(251392, stats.getOverallSize().longValue());
		assertEquals(75784, stats.getPeakOverallSize().longValue());
		assertEquals(3000, stats.getPeakMetaSpaceSize().longValue());
		assertTrue(result.getProblems().isEmpty());
		// The single Full GC (Ergonomics) line is expected to produce the first heap tuning tip.
		assertTrue(result.getHeapTuningTips().get(0).startsWith("1 full GC(s) ran because the heap filled up"));
	}

	@Test
	public void pausesAndThroughputAreCheckedAgainstTheLimits() {
		// A 0.2 s pause limit and a 95% throughput limit both fail against this log, and the
		// throughput problem is expected first.
		List<String> problems = GCAnalyzer.analyze(JDK8_LOG, "gc.log", 0.2f, 95f).getProblems();
		assertEquals(2, problems.size());
		assertTrue(problems.get(0).startsWith(GCAnalyzer.THROUGHPUT_PROBLEM + " GC throughput is 94.44%"));
		assertTrue(problems.get(1).contains("The longest pause took 0.3 secs, above the limit of 0.2 secs"));
		// exactly at the limits is no problem
		assertTrue(GCAnalyzer.analyze(JDK8_LOG, "gc.log", 0.3f, 94.4f).getProblems().isEmpty());
	}

	@Test
	public void jdk8G1LogWithDateStampsOnly() {
		// These lines carry date stamps but no uptime, so the duration is measured from the dates.
		// 10:15:00.000 to 10:15:01.980, plus the 20 ms remark, gives 2000 ms.
		// concurrent-mark-start has no pause time, which leaves two pauses. Throughput is then 1 -
		// 40/2000 = 98%.
		GCAnalysisResult result = GCAnalyzer.analyze(Arrays.asList(
				"2024-01-05T10:15:00.000+0000: [GC pause (G1 Evacuation Pause) (young), 0.0200000 secs]",
				"   [Eden: 24.0M(24.0M)->0.0B(21.0M) Survivors: 0.0B->3072.0K Heap: 24.0M(256.0M)->2.5M(256.0M)]",
				"2024-01-05T10:15:01.980+0000: [GC concurrent-mark-start]",
				"2024-01-05T10:15:01.980+0000: [GC remark, 0.0200000 secs]"), "gc.log", 5f, 90f);
		assertEquals(2, result.getPauseCount());
		assertEquals(2000, result.getDuration(), 1e-6);
		assertEquals(98, result.getThroughputPercentage(), 1e-3);
		JVMHeapStats stats = result.getHeapStats();
		// Heap 24.0M before GC is 24576K and the 256.0M capacity is 262144K. Young size is the
		// Eden capacity after GC, 21.0M (21504K), plus 3072.0K of survivors.
		assertEquals(24576, stats.getPeakOverallSize().longValue());
		assertEquals(262144, stats.getOverallSize().longValue());
		assertEquals(24576, stats.getPeakYoungGenSize().longValue());
		assertEquals(21504 + 3072, stats.getYoungGenSize().longValue());
	}

	@Test
	public void jstatCountersGiveTheGrowthBetweenSamples() {
		// Two jstat -t samples are ten seconds apart. YGC goes from 10 to 12 and FGC from 0 to 1,
		// which makes 3 pauses. GCT grows from 0.100 to 0.800 s, i.e. 700 ms, and the max is that
		// time split evenly over the three. Throughput is 1 - 0.7/10 = 93%, under the 95% limit.
		GCAnalysisResult result = GCAnalyzer.analyze(Arrays.asList("Timestamp " + JSTAT_HEADER,
				"10.0  0.0 4096.0 0.0 1024.0 32768.0 16384.0 65536.0 10240.0 512.0 256.0 128.0 3.3 10 0.100 0 0.000 0.100",
				"20.0  0.0 4096.0 0.0 2048.0 32768.0  8192.0 65536.0 20480.0 512.0 256.0 128.0 3.3 12 0.300 1 0.500 0.800"),
				"jstat.txt", 5f, 95f);
		assertEquals(GCParserType.JStatParser, result.getParserType());
		assertEquals(3, result.getPauseCount());
		assertEquals(700, result.getTotalPauseTime(), 1e-6);
		assertEquals(700 / 3.0, result.getMaxPauseTime(), 1e-6);
		assertEquals(1, result.getFullGCCount());
		assertEquals(93, result.getThroughputPercentage(), 1e-3);
		// the rest of the first eden, two whole edens, then what the last one holds
		assertEquals(16384 + 2 * 32768 + 8192, result.getAllocatedSize().longValue());
		// S1C 4096 plus EC 32768 give the young size. OU rising from 10240 to 20480 gives the old
		// peak.
		assertEquals(4096 + 32768, result.getHeapStats().getYoungGenSize().longValue());
		assertEquals(20480, result.getHeapStats().getPeakOldGenSize().longValue());
		assertTrue(result.getProblems().get(0).startsWith(GCAnalyzer.THROUGHPUT_PROBLEM));

		// without -t there is no duration, so no throughput and no rate
		result = GCAnalyzer.analyze(Arrays.asList(JSTAT_HEADER,
				"0.0 4096.0 0.0 1024.0 32768.0 16384.0 65536.0 10240.0 512.0 256.0 128.0 3.3 10 0.100 0 0.000 0.100"),
				"jstat.txt", 5f, 95f);
		// With no time column, the single sample's 10 young GCs count as 10 pauses, and its 100 ms
		// GCT is expected as a 10 ms max.
		assertEquals(10, result.getPauseCount());
		assertEquals(10, result.getMaxPauseTime(), 1e-6);
		assertNull(result.getThroughputPercentage());
		assertNull(result.getAllocationRate());
		assertTrue(result.getProblems().isEmpty());
	}

	@Test
	public void unifiedLogOfThisJVM() throws Exception {
		// GCLogs.make runs a child JVM with -XX:+UseSerialGC, 0 ms of allocation and two
		// System.gc() calls. Both calls are expected as explicit full GCs.
		GCAnalysisResult result = GCAnalyzer.analyze(GCLogs.make("Serial", 0, 2), "gc.log", 5f, 90f);
		assertEquals(GCParserType.UnifiedParser, result.getParserType());
		assertEquals(2, result.getPauseCount());
		assertEquals(2, result.getFullGCCount());
		assertEquals(2, result.getExplicitGCCount());
		assertTrue(result.getHeapTuningTips().get(0).startsWith("System.gc() was called 2 time(s)"));
		JVMHeapStats stats = result.getHeapStats();
		assertTrue(stats.getYoungGenSize() > 0 && stats.getOldGenSize() > 0 && stats.getPeakMetaSpaceSize() > 0);
		// The overall size may differ from young plus old by up to 1024K.
		assertEquals(stats.getYoungGenSize() + stats.getOldGenSize(), stats.getOverallSize().longValue(), 1024);
	}

	@Test
	public void unifiedG1LogWithLowerCaseRegionSizeGivesSpaceSizes() {
		// The "Heap region size: 1M" line sets the unit for region counts. 21 Eden regions plus 3
		// Survivor regions give 24M of young, i.e. 24576K. Old is expected to be the 256M heap
		// minus that, 232M.
		GCAnalysisResult result = GCAnalyzer.analyze(Arrays.asList(
				"[0.010s][info][gc,heap] Heap region size: 1M",
				"[1.000s][info][gc,heap] GC(0) Eden regions: 24->0(21)",
				"[1.000s][info][gc,heap] GC(0) Survivor regions: 0->3(3)",
				"[1.000s][info][gc,heap] GC(0) Old regions: 0->1",
				"[1.000s][info][gc     ] GC(0) Pause Young (Normal) (G1 Evacuation Pause) 24M->4M(256M) 2.500ms"), "gc.log", 5f, 90f);
		assertEquals(GCParserType.UnifiedParser, result.getParserType());
		assertEquals(24 * 1024, result.getHeapStats().getYoungGenSize().longValue());
		assertEquals(232 * 1024, result.getHeapStats().getOldGenSize().longValue());
	}

	@Test
	public void textOfNoKnownFormatIsRefused() {
		assertThrows(IllegalArgumentException.class,
				() -> GCAnalyzer.analyze(Arrays.asList("hello", "world"), "x.txt", 5f, 90f));
	}
}
