/*
 * Builds small thread dumps as text and runs them through parsing and analysis for the tests.
 * thread() writes one thread block, and lock() writes a lock line to use in its body. lines() puts
 * a timestamp line and a VM banner before the blocks and splits everything into lines. parse()
 * turns those lines into the first ThreadDump, and analyze() passes that dump to the orchestrator.
 * find() picks a thread out of a result by name.
 */
package com.renvalor.fastthread;

import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.parser.BaseFastThreadParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Short dumps in the jstack format, written in the tests.
 */
public class SmallDumps {

	/**
	 * One thread: header with the given nid, a state line unless state is null, and the body lines
	 * ("at ..." frames, "- locked ..." lock lines) as given.
	 */
	public static String thread(String name, int nid, String state, String... body) {
		// The nid is written in hex after "nid=0x", so nid 20 gives "nid=0x14". The same number
		// also follows "#" and ends the tid. The header always says "runnable", which the parser
		// falls back on when the state line is missing.
		StringBuilder builder = new StringBuilder("\"").append(name).append("\" #").append(nid)
				.append(" prio=5 os_prio=0 cpu=1.50ms elapsed=2.00s tid=0x7f00").append(nid).append(" nid=0x")
				.append(Integer.toHexString(nid)).append(" runnable  [0x00007f1b6e71e000]\n");
		// A null state leaves out the "java.lang.Thread.State:" line, to test threads that have no
		// state line.
		if (state != null) builder.append("   java.lang.Thread.State: ").append(state).append("\n");
		for (String line : body) {
			builder.append("\t").append(line).append("\n");
		}
		// The blank line ends the block, so consecutive threads are not read as one.
		return builder.append("\n").toString();
	}

	public static String lock(String verb, String id) {
		return "- " + verb + " <" + id + "> (a java.lang.Object)";
	}

	public static List<String> lines(String... threads) {
		// The timestamp and banner make the lines look like the start of a full dump;
		// ThreadDumpParserTest reads the timestamp back.
		List<String> lines = new ArrayList<String>(List.of("2024-01-31 10:15:02", "Full thread dump OpenJDK 64-Bit Server VM (17 mixed mode):", ""));
		for (String thread : threads) {
			lines.addAll(Arrays.asList(thread.split("\n")));
		}
		return lines;
	}

	public static ThreadDump parse(String... threads) {
		// Only the first dump is returned, and get(0) throws if the lines yield no dump at all.
		return BaseFastThreadParser.parseDumps(lines(threads), "small.txt").get(0);
	}

	public static AnalysisResult analyze(String... threads) {
		return new ThreadDumpAnalysisOrchestrator().orchestrate(parse(threads), 1, null);
	}

	public static FThread find(List<FThread> threads, String name) {
		// Gives the first thread with that name, or null when none has it.
		return threads.stream().filter(t -> t.getName().equals(name)).findFirst().orElse(null);
	}
}
