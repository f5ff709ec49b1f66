/*
 * Runs the full analysis on jcmd dumps of this JVM while the LiveThreadDump scenario runs, and
 * checks what it finds. The first test checks the state and name groups, the two deadlocks, the
 * spinner's chain of blocked threads and the ATHLETE pattern. The second test appends a top -H
 * section for the spinner and checks that its CPU figure reaches the thread. With that section
 * present, the pattern is not applied and the real runnable thread list stays null. group() picks
 * the group of a given type and throws if there is none.
 */
package com.renvalor.fastthread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.tree.Node;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The whole analysis of a dump of this JVM (jcmd Thread.print), as the report and the API run it.
 */
public class ThreadDumpAnalysisTest {

	@Test
	public void analysesLiveDump() throws Exception {
		List<String> dump = LiveThreadDump.dump();
		AnalysisResult result = ThreadUtil.analyzeDumps(List.of(dump), List.of("live.txt")).get(0);

		assertTrue(result.getThreadDump().getThreads().size() >= 6);
		assertEquals("live.txt", result.getOriginalFileName());
		SameTypeThreads blocked = group(result.getThreadStates(), "BLOCKED");
		// At least five threads are BLOCKED: the three w7-blocked ones and the two deadlocked
		// ones. Other threads of the JVM may add to the count.
		assertTrue(blocked.getThreads().size() >= 5);
		// The three threads named w7-blocked-0 to w7-blocked-2 form one name group under
		// "w7-blocked".
		assertEquals(3, group(result.getThreadGroups(), "w7-blocked").getThreads().size());

		List<BlockerBlocked> deadlocks = result.getDeadLocks();
		// Takes the first blocked thread of each deadlock. The names are sorted because the order
		// of the deadlocks is not fixed.
		assertEquals(List.of("w7-dl-1", "w7-dl-2"), deadlocks.stream().map(d -> d.getBlocked().get(0).getName()).sorted().collect(Collectors.toList()));
		Node<FThread> chain = result.getTransitiveLocks().stream().filter(n -> n.getEntity().getName().equals("w7-spinner")).findFirst().get();
		// The spinner holds L, which the three w7-blocked threads wait on, so its node has exactly
		// three children.
		assertEquals(3, chain.getChildNodes().size());
		assertTrue(result.getRealRunnableAppThreads().stream().anyMatch(t -> t.getName().equals("w7-spinner")));
		assertTrue(result.getAllAppliedPatterns().contains(Pattern.ATHLETE));
		assertNull(result.getNomadFinalizer());
	}

	@Test
	public void topHFiguresReachThreads() throws Exception {
		List<String> dump = LiveThreadDump.dump();
		dump.addAll(LiveThreadDump.topH(dump, "w7-spinner", "99.7"));
		AnalysisResult result = ThreadUtil.analyzeDumps(List.of(dump), List.of("live.txt")).get(0);

		FThread spinner = result.getThreadDump().getThreads().stream().filter(t -> t.getName().equals("w7-spinner")).findFirst().get();
		assertEquals(99.7f, spinner.getAvgCPU());
		assertTrue(result.getThreadDump().isTopStatsPresent());
		// With top figures present the analysis does not apply ATHLETE, unlike the run without
		// them above.
		assertTrue(!result.getAllAppliedPatterns().contains(Pattern.ATHLETE));
		assertNull(result.getRealRunnableAppThreads());
	}

	static SameTypeThreads group(List<SameTypeThreads> groups, String type) {
		return groups.stream().filter(g -> g.getType().equals(type)).findFirst().get();
	}
}
