/*
 * Feeds tiny thread dumps, built with SmallDumps from a name, id, state and stack or lock lines,
 * to the thread-dump analyzers. Each test then checks one group of rules. These cover two-thread
 * deadlocks against longer cycles, threads blocked on locks another thread holds, and transitive
 * lock trees. They also cover Finalizer cases, truly runnable threads, grouping and repeated-stack
 * statistics, GC threads, exceptions and deep stacks, top -H parsing and comparison across dumps.
 * Every test builds its own AnalysisResult, so no state is shared between them.
 */
package com.renvalor.fastthread;

import static com.renvalor.fastthread.SmallDumps.analyze;
import static com.renvalor.fastthread.SmallDumps.find;
import static com.renvalor.fastthread.SmallDumps.lock;
import static com.renvalor.fastthread.SmallDumps.thread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.analyzer.ExceptionCode;
import com.renvalor.fastthread.analyzer.ExecutionStatisticsAnalyzer;
import com.renvalor.fastthread.analyzer.MultiDumpAnalyzer;
import com.renvalor.fastthread.analyzer.ThreadGroupAnalyzer;
import com.renvalor.fastthread.analyzer.WeblogicThreadStatesAnalyzer;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.GCThreadType;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ProblemCountDescriptionType;
import com.renvalor.fastthread.reporter.PatternsHTMLBuilder;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.api.pojo.ProblemLevel;
import com.renvalor.framework.tree.DepthFirstTraverser;
import com.renvalor.framework.tree.Node;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class AnalyzerRulesTest {

	/**
	 * The common bottom frame. In groupsMethodsAndRepeats all three pool threads end with it,
	 * which gives the count of 3 for java.lang.Thread.run.
	 */
	private static final String RUN = "at java.lang.Thread.run(Thread.java:840)";

	@Test
	public void pairIsDeadlockAndLongerCycleIsCircular() {
		// a waits for 0x2, held by b, and b waits for 0x1, held by a. This two-thread cycle is
		// expected as two deadlock entries, with no circular deadlock and no transitive tree.
		AnalysisResult pair = analyze(thread("a", 1, "BLOCKED", "at x.A.m(A.java:1)", lock("waiting to lock", "0x2"), lock("locked", "0x1")),
				thread("b", 2, "BLOCKED", "at x.B.m(B.java:1)", lock("waiting to lock", "0x1"), lock("locked", "0x2")));
		assertEquals(2, pair.getDeadLocks().size());
		assertEquals("b", pair.getDeadLocks().get(0).getBlocker().getName());
		assertTrue(pair.getCircularDeadLocks().isEmpty());
		assertTrue(pair.getTransitiveLocks().isEmpty());

		// a waits on b, b on c, and c on a (via 0x2, 0x3 and 0x1). A cycle of three is expected
		// only among the circular deadlocks.
		AnalysisResult cycle = analyze(thread("a", 1, "BLOCKED", lock("waiting to lock", "0x2"), lock("locked", "0x1")),
				thread("b", 2, "BLOCKED", lock("waiting to lock", "0x3"), lock("locked", "0x2")),
				thread("c", 3, "BLOCKED", lock("waiting to lock", "0x1"), lock("locked", "0x3")));
		assertTrue(cycle.getDeadLocks().isEmpty());
		assertEquals(1, cycle.getCircularDeadLocks().size());
		assertEquals(3, cycle.getCircularDeadLocks().get(0).size());
	}

	@Test
	public void circularDeadlockMemberRootsTheThreadItBlocks() {
		// d waits for 0x1, held by cycle member a. So a is the root of the only transitive tree,
		// with d as its single child.
		AnalysisResult result = analyze(thread("a", 1, "BLOCKED", lock("waiting to lock", "0x2"), lock("locked", "0x1")),
				thread("b", 2, "BLOCKED", lock("waiting to lock", "0x3"), lock("locked", "0x2")),
				thread("c", 3, "BLOCKED", lock("waiting to lock", "0x1"), lock("locked", "0x3")),
				thread("d", 4, "BLOCKED", lock("waiting to lock", "0x1")));
		assertEquals(1, result.getCircularDeadLocks().size());
		List<Node<FThread>> trees = result.getTransitiveLocks();
		assertEquals(1, trees.size());
		assertEquals("a", trees.get(0).getEntity().getName());
		assertEquals(List.of("d"), trees.get(0).getChildNodes().stream().map(n -> n.getEntity().getName()).collect(Collectors.toList()));
	}

	@Test
	public void blockedOnHeldLocksOnly() {
		// Only parked is expected as blocked, on 0xa, which owner holds as an ownable
		// synchronizer. waiter uses Object.wait, which releases the monitor. finalizerWaiter waits
		// on a monitor it also lists as locked. Neither is expected to count as blocked.
		AnalysisResult result = analyze(
				thread("parked", 1, "WAITING (parking)", "at jdk.internal.misc.Unsafe.park(Native Method)",
						"- parking to wait for  <0xa> (a java.util.concurrent.locks.ReentrantLock$NonfairSync)"),
				thread("owner", 2, "TIMED_WAITING (sleeping)", "at java.lang.Thread.sleep(Native Method)", "", "Locked ownable synchronizers:",
						"- <0xa> (a java.util.concurrent.locks.ReentrantLock$NonfairSync)"),
				thread("waiter", 3, "WAITING (on object monitor)", "at java.lang.Object.wait(Native Method)", lock("waiting on", "0xb")),
				thread("notifier", 4, "RUNNABLE", "at x.N.run(N.java:1)", lock("locked", "0xb")),
				thread("finalizerWaiter", 5, "WAITING", "at java.lang.Object.wait(Native Method)", lock("waiting on", "0xc"), lock("locked", "0xc")));
		assertEquals(1, result.getBlockedThreadsMap().size());
		BlockerBlocked entry = result.getBlockedThreadsMap().get(new Lock("0xa", null));
		assertEquals("owner", entry.getBlocker().getName());
		assertEquals("parked", entry.getBlocked().get(0).getName());
	}

	@Test
	public void chainsGrowFromUnblockedHoldersAndDeadlocks() {
		// a is RUNNABLE and holds 0x1. b waits for 0x1 and holds 0x2, and c waits for 0x2, so the
		// first tree is a, b, c. d1 and d2 deadlock on 0x4 and 0x5, and e waits for 0x4, so the
		// second tree is rooted at d1 with e below it.
		AnalysisResult result = analyze(thread("a", 1, "RUNNABLE", "at x.A.run(A.java:1)", lock("locked", "0x1")),
				thread("b", 2, "BLOCKED", "at x.B.m(B.java:1)", lock("waiting to lock", "0x1"), "at x.B.n(B.java:2)", lock("locked", "0x2")),
				thread("c", 3, "BLOCKED", lock("waiting to lock", "0x2")),
				thread("d1", 4, "BLOCKED", lock("waiting to lock", "0x5"), lock("locked", "0x4")),
				thread("d2", 5, "BLOCKED", lock("waiting to lock", "0x4"), lock("locked", "0x5")),
				thread("e", 6, "BLOCKED", lock("waiting to lock", "0x4")));
		List<Node<FThread>> trees = result.getTransitiveLocks();
		assertEquals(2, trees.size());
		Node<FThread> a = trees.get(0);
		assertEquals("a", a.getEntity().getName());
		assertEquals("c", a.getChildNodes().get(0).getChildNodes().get(0).getEntity().getName());
		// b's blocking method is the frame right before its "locked 0x2" line, where it took the
		// lock c waits for. It is not the frame where b itself waits.
		assertEquals("x.B.n(B.java:2)", a.getChildNodes().get(0).getEntity().getUIBlockingMethodName());
		assertEquals("d1", trees.get(1).getEntity().getName());
		assertEquals(List.of("e"), trees.get(1).getChildNodes().stream().map(n -> n.getEntity().getName()).collect(Collectors.toList()));
		String json = new DepthFirstTraverser<FThread>().traverseBuildJsonString(a).toString();
		assertTrue(json.startsWith("{ \"name\": \"a\", \"tId\": \"0x1\", \"children\": [{ \"name\": \"b\""));
	}

	@Test
	public void finalizerCaughtOrAway() {
		// A Finalizer blocked on a lock that holder owns gives holder as the root. A Finalizer
		// running finalize code under runFinalizer is the nomad one. A Finalizer idle in
		// ReferenceQueue.remove is not.
		AnalysisResult caught = analyze(thread("holder", 1, "RUNNABLE", "at x.H.run(H.java:1)", lock("locked", "0x1")),
				thread("Finalizer", 2, "BLOCKED", "at x.Res.finalize(Res.java:9)", lock("waiting to lock", "0x1")));
		assertEquals("holder", caught.getBlockedFinalizerRootNodes().get(0).getEntity().getName());
		assertNull(caught.getNomadFinalizer());

		AnalysisResult away = analyze(thread("Finalizer", 2, "RUNNABLE", "at x.Res.finalize(Res.java:9)", "at java.lang.ref.Finalizer.runFinalizer(Finalizer.java:1)"));
		assertEquals("Finalizer", away.getNomadFinalizer().getName());
		AnalysisResult idle = analyze(thread("Finalizer", 2, "WAITING", "at java.lang.Object.wait(Native Method)",
				"at java.lang.ref.ReferenceQueue.remove(ReferenceQueue.java:155)"));
		assertNull(idle.getNomadFinalizer());
	}

	@Test
	public void realRunnableLeavesOutInputWaitsAndJvmThreads() {
		// reader sits in socketRead0 and is left out as an input wait. Signal Dispatcher goes to
		// the JVM threads, and sleeper is not RUNNABLE. busy-1 and busy-2 share x.Calc.loop, the
		// top CPU-consuming method with two threads.
		AnalysisResult result = analyze(thread("reader", 1, "RUNNABLE", "at java.net.SocketInputStream.socketRead0(Native Method)", RUN),
				thread("busy-1", 2, "RUNNABLE", "at x.Calc.loop(Calc.java:5)", RUN), thread("busy-2", 3, "RUNNABLE", "at x.Calc.loop(Calc.java:5)", RUN),
				thread("Signal Dispatcher", 4, "RUNNABLE"), thread("sleeper", 5, "TIMED_WAITING", "at java.lang.Thread.sleep(Native Method)"));
		assertEquals(List.of("busy-1", "busy-2"), result.getRealRunnableAppThreads().stream().map(FThread::getName).collect(Collectors.toList()));
		assertEquals("Signal Dispatcher", result.getRealRunnableJVMThreads().get(0).getName());
		assertEquals("x.Calc.loop", result.getCPUConsumingMethods().get(0).getType());
		assertEquals(2, result.getCPUConsumingMethods().get(0).getThreads().size());
	}

	@Test
	public void groupsMethodsAndRepeats() {
		// Per these examples, a trailing "-<number>" or "#<number>" is dropped from the name, and
		// "main" stays as it is. "[STUCK]" gives STUCK, while "[main] worker" gives null.
		assertEquals("pool-1-thread", ThreadGroupAnalyzer.groupName("pool-1-thread-3"));
		assertEquals("GC Thread", ThreadGroupAnalyzer.groupName("GC Thread#0"));
		assertEquals("http-nio-8080-exec", ThreadGroupAnalyzer.groupName("http-nio-8080-exec-10"));
		assertEquals("main", ThreadGroupAnalyzer.groupName("main"));
		assertEquals("STUCK", WeblogicThreadStatesAnalyzer.weblogicState("[STUCK] ExecuteThread: '3' for queue: 'weblogic.kernel.Default'"));
		assertNull(WeblogicThreadStatesAnalyzer.weblogicState("[main] worker"));

		String[] frames = { "at x.Q.take(Q.java:1)", "at x.P.next(P.java:2)", RUN };
		// Two threads share all three frames, and the third lacks x.P.next. That gives one
		// identical-stack group of 2 and one same-method group of all 3. x.P is counted in two
		// threads and package x in three.
		AnalysisResult result = analyze(thread("pool-1-thread-1", 1, "WAITING", frames), thread("pool-1-thread-2", 2, "WAITING", frames),
				thread("pool-1-thread-3", 3, "WAITING", "at x.Q.take(Q.java:1)", RUN), thread("Service Thread", 4, "RUNNABLE"),
				thread("VM Thread", 5, "RUNNABLE"));
		assertEquals("pool-1-thread", result.getThreadGroups().get(0).getType());
		assertEquals("5", result.getThreadPriorities().get(0).getType());
		assertEquals("non-daemon", result.getThreadsDaemonStatus().get(0).getType());
		ExecutionStatisticsAnalyzer statistics = new ExecutionStatisticsAnalyzer();
		statistics.analyze(result.getThreadDump());
		assertEquals(3, statistics.getMostUsedMethod().get("java.lang.Thread.run").size());
		assertEquals(2, statistics.getMostUsedClass().get("x.P").size());
		assertEquals(3, statistics.getMostUsedPackage().get("x").size());
		assertEquals(3, result.getMostUsedMethod().get("java.lang.Thread.run").size());
		assertEquals("WAITING", result.getThreadGroups().get(0).getThreadStates().get(0).getType());
		assertEquals(1, result.getSameMethodThreads().size());
		assertEquals(3, result.getSameMethodThreads().get(0).getThreads().size());
		assertEquals(1, result.getSameStackTraceObjects().size());
		assertEquals(2, result.getSameStackTraceObjects().get(0).getThreads().size());

		// The top-down tree counts all 3 threads and starts from the bottom frame, Thread.run. The
		// bottom-up tree starts from x.Q.take and splits into two children: x.P.next for two
		// threads and Thread.run for the third.
		Node<CallTreeLine> topDown = result.getCallTreeTopDown();
		assertEquals(3, topDown.getEntity().getCount());
		assertEquals("java.lang.Thread.run(Thread.java:840)", topDown.getChildNodes().get(0).getEntity().getStackLine());
		Node<CallTreeLine> bottomUp = result.getCallTreeBottomUp();
		assertEquals("x.Q.take(Q.java:1)", bottomUp.getChildNodes().get(0).getEntity().getStackLine());
		assertEquals(2, bottomUp.getChildNodes().get(0).getChildNodes().size());
	}

	@Test
	public void gcExceptionsAndLengthyStacks() {
		// 205 frames, expected as the lengthy-thread entry keyed "205".
		String[] deep = new String[205];
		for (int i = 0; i < deep.length; i++) deep[i] = "at x.R.recurse(R.java:" + i + ")";
		// GC Thread#0, GC Thread#1 and G1 Conc#0 make three GC threads, two of them workers. The
		// OutOfMemoryError constructor frame maps the oom thread to OUT_OF_MEMORY_ERROR.
		AnalysisResult result = analyze(thread("GC Thread#0", 1, null), thread("G1 Conc#0", 2, null), thread("GC Thread#1", 3, null),
				thread("oom", 4, "RUNNABLE", "at java.lang.Throwable.fillInStackTrace(Throwable.java:1)",
						"at java.lang.OutOfMemoryError.<init>(OutOfMemoryError.java:1)"),
				thread("deep", 5, "RUNNABLE", deep));
		assertEquals(3, result.getGCThreads().size());
		assertEquals(2, result.getGcThreadTypeCount().get(GCThreadType.GC_WORKER_THREAD).get());
		assertEquals(ExceptionCode.OUT_OF_MEMORY_ERROR, result.getExceptionThreads().get(find(result.getThreadDump().getThreads(), "oom")));
		assertEquals("205", result.getLengthyThreads().get(0).getType());
	}

	@Test
	public void topHAveragesSnapshots() {
		// Two top -H snapshots show thread id 17 at 90.0 and 70.0 %CPU. The expected result is
		// 80.0 %CPU averaged over two stats. Input with no top header gives null.
		List<String> top = new ArrayList<String>();
		for (String cpu : List.of("90.0", "70.0")) {
			// charAt(0) puts '9' or '7' into the clock time, so the two headers differ.
			top.addAll(List.of("top - 10:00:0" + cpu.charAt(0) + " up 1 day", "", "  PID USER  PR NI VIRT RES SHR S %CPU %MEM   TIME+ COMMAND",
					"  17 root  20  0  1   1   1 R " + cpu + "  1.5 0:01.00 busy thread"));
		}
		TopAnalysisResult topResult = ThreadUtil.parseTopH(top);
		assertEquals(80.0f, topResult.getTable().get(17L).getCpu());
		assertEquals(2, topResult.getTable().get(17L).getCpuStats().size());
		assertEquals("busy thread", topResult.getTable().get(17L).getCommand());
		assertNull(ThreadUtil.parseTopH(List.of("no top here")));
	}

	@Test
	public void comparesDumps() {
		// spin is RUNNABLE in both dumps although its line changes, and stuck is BLOCKED in both.
		// The second dump adds the NEW thread, so the counts go from 3 to 4, which is expected as
		// growth.
		AnalysisResult first = analyze(thread("spin", 1, "RUNNABLE", "at x.S.spin(S.java:1)"), thread("stuck", 2, "BLOCKED", "at x.T.m(T.java:1)"),
				thread("moving", 3, "RUNNABLE", "at x.M.a(M.java:1)"));
		AnalysisResult second = analyze(thread("spin", 1, "RUNNABLE", "at x.S.spin(S.java:2)"), thread("stuck", 2, "BLOCKED", "at x.T.m(T.java:1)"),
				thread("moving", 3, "RUNNABLE", "at x.M.b(M.java:1)"), thread("new", 4, "NEW"));
		MultiDumpAnalysisResult multi = new MultiDumpAnalyzer().analyze(List.of(first, second));
		assertTrue(multi.isThreadCountGrowing());
		assertEquals(List.of(3, 4), multi.getThreadCounts());
		assertEquals(List.of("stuck"), multi.getBlockedInAllDumps().stream().map(FThread::getName).collect(Collectors.toList()));
		assertEquals(List.of("spin"), multi.getRunnableInAllDumps().stream().map(FThread::getName).collect(Collectors.toList()));
		assertTrue(!multi.isErrorInComparativeAndChildReports());
	}
}
