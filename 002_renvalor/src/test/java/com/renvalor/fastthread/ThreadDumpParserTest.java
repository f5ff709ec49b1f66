/*
 * Checks that the HotSpot-format parser reads thread headers, states, frames and lock lines,
 * splits several dumps, and skips a deadlock report. It also checks parser selection, the
 * ParserUtil text helpers, ThreadState parsing, hex-to-decimal conversion, and HeapStatsParser on
 * a Parallel GC heap summary and on this JVM's own GC.heap_info output. Most inputs are built with
 * SmallDumps; the live heap summary comes from jcmd.
 */
package com.renvalor.fastthread;

import static com.renvalor.fastthread.SmallDumps.lock;
import static com.renvalor.fastthread.SmallDumps.thread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.fastthread.parser.BaseFastThreadParser;
import com.renvalor.fastthread.parser.HeapStatsParser;
import com.renvalor.fastthread.parser.HotSpotThreadParser;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.fastthread.parser.ThreadLineParser14ServiceNow;
import com.renvalor.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ThreadDumpParserTest {

	@Test
	public void readsHeaderStateFramesAndLocks() {
		// The name holds quotes, the header is marked daemon with prio=7, and nid=0x1f4 is 500 in
		// decimal. The parking line gives the lock the thread waits for (0x0a). The "Locked
		// ownable synchronizers" section gives the lock it holds (0x0b).
		String quoted = "\"worker \"7\" x\" #12 daemon prio=7 os_prio=0 cpu=12.50ms elapsed=3.00s tid=0x7f01 nid=0x1f4 waiting on condition  [0x7f0]\n"
				+ "   java.lang.Thread.State: TIMED_WAITING (parking)\n\tat jdk.internal.misc.Unsafe.park(Native Method)\n"
				+ "\t- parking to wait for  <0x0a> (a java.util.concurrent.locks.ReentrantLock$NonfairSync)\n\tat a.B.c(B.java:3)\n\n"
				+ "   Locked ownable synchronizers:\n\t- <0x0b> (a java.util.concurrent.locks.ReentrantLock$NonfairSync)\n\n";
		// This header has no "#" number, no state line and no frames. Its state comes from the
		// header's "runnable", and its stack trace stays null.
		String vmThread = "\"VM Thread\" os_prio=0 cpu=1.23ms elapsed=2.21s tid=0x7f02 nid=0x3248 runnable  \n\n";
		// The threads keep the order in which they appear in the dump, which the get(0), get(1)
		// and get(2) calls below rely on.
		ThreadDump dump = SmallDumps.parse(quoted, vmThread, thread("main", 1, "RUNNABLE", "at a.B.run(B.java:1)", lock("locked", "0x0c")));

		assertEquals("2024-01-31 10:15:02", dump.getTimestamp());
		FThread worker = dump.getThreads().get(0);
		assertEquals("worker \"7\" x", worker.getName());
		assertEquals(Boolean.TRUE, worker.isDaemon());
		assertEquals("7", worker.getPriority());
		assertEquals("500", worker.getNativeIdDecimal());
		// cpu=12.50ms is read as the number 12.5.
		assertEquals(12.5, worker.getCpuTime());
		assertEquals(ThreadState.TIMED_WAITING, worker.getState());
		// Frames keep their text after "at", and lock lines are not counted as frames.
		assertEquals(List.of("jdk.internal.misc.Unsafe.park(Native Method)", "a.B.c(B.java:3)"), worker.getStackTrace().getFrames());
		assertEquals("0x0a", worker.getWaitingLocks().get(0).getId());
		assertEquals("0x0b", worker.getHeldLocks().get(0).getId());
		// The current method is the top frame without its "(Native Method)" part.
		assertEquals("jdk.internal.misc.Unsafe.park", worker.getCurrentMethodName());

		FThread vm = dump.getThreads().get(1);
		assertEquals(ThreadState.RUNNABLE, vm.getState());
		assertEquals(Boolean.FALSE, vm.isDaemon());
		assertNull(vm.getStackTrace());
		assertEquals("0x0c", dump.getThreads().get(2).getHeldLocks().get(0).getId());
	}

	@Test
	public void splitsDumpsAndSkipsDeadlockSection() {
		List<String> lines = new ArrayList<String>(SmallDumps.lines(thread("a", 1, "RUNNABLE", "at x.Y.z(Y.java:1)")));
		// These lines follow the first dump: a JNI refs line and a deadlock report that even holds
		// an "at" frame. The parser has to skip them, so the thread "a" keeps its one frame.
		lines.addAll(List.of("JNI global refs: 5, weak refs: 0", "", "Found one Java-level deadlock:", "\"a\":",
				"  waiting to lock monitor 0x1 (object 0x2, a java.lang.Object),", "\tat x.Y.z(Y.java:1)"));
		// A second banner starts a second dump, so the lines yield two ThreadDumps.
		lines.addAll(SmallDumps.lines(thread("a", 1, "BLOCKED"), thread("b", 2, null)));
		List<ThreadDump> dumps = BaseFastThreadParser.parseDumps(lines, "two.txt");

		assertEquals(2, dumps.size());
		assertEquals(1, dumps.get(0).getThreads().size());
		assertEquals(1, dumps.get(0).getThreads().get(0).getStackTrace().getFrames().size());
		assertEquals(ThreadState.BLOCKED, dumps.get(1).getThreads().get(0).getState());
		// no state line: the header's "runnable"
		assertEquals(ThreadState.RUNNABLE, dumps.get(1).getThreads().get(1).getState());
	}

	@Test
	public void choosesParserByLines() {
		assertTrue(BaseFastThreadParser.chooseParser(SmallDumps.lines(thread("a", 1, "NEW"))) instanceof HotSpotThreadParser);
		// The one-line-per-thread comma format selects the other parser. Lines that match neither
		// format give null, and parseDumps then returns an empty list.
		assertTrue(BaseFastThreadParser.chooseParser(List.of("system,Finalizer,8", "(")) instanceof ThreadLineParser14ServiceNow);
		assertNull(BaseFastThreadParser.chooseParser(List.of("hello", "world")));
		assertTrue(BaseFastThreadParser.parseDumps(List.of("not a dump"), "x").isEmpty());
	}

	@Test
	public void textRules() {
		// The third argument is the marker's length; here 1 for "=". The text after the first "="
		// is kept, so "a=b=c" gives "b=c".
		assertEquals("b=c", ParserUtil.plough("a=b=c", "=", 1));
		// 12 is the length of the marker "details": ", and the result ends before the next quote.
		assertEquals("v", ParserUtil.plough("x \"details\": \"v\" y", "\"details\": \"", 12, "\""));
		assertEquals("key", ParserUtil.ploughFromStart("key=value", "="));
		// 5 is the length of ".json"; the text before its last occurrence is kept.
		assertEquals("a.b", ParserUtil.ploughBeforeLastIndex("a.b.json", ".json", 5));
		// A marker that does not occur gives null.
		assertNull(ParserUtil.plough("abc", "=", 1));
		// Leading spaces and a detail in brackets are ignored, "in native" maps to IN_NATIVE, and
		// "sleeping" matches no state.
		assertEquals(ThreadState.TIMED_WAITING, ThreadState.fromString(" TIMED_WAITING (sleeping)"));
		assertEquals(ThreadState.IN_NATIVE, ThreadState.fromString("in native"));
		assertNull(ThreadState.fromString("sleeping"));
		// 0x3256 is 3*4096 + 2*256 + 5*16 + 6 = 12886. A decimal input comes back unchanged, and
		// text that is not a number gives null.
		assertEquals("12886", MathUtil.convertHexToDecimal("0x3256"));
		assertEquals("12886", MathUtil.convertHexToDecimal("12886"));
		assertNull(MathUtil.convertHexToDecimal("zz"));
	}

	@Test
	public void readsHeapSummaries() throws Exception {
		JVMHeapStats parallel = HeapStatsParser.parseHeapStats(List.of("Heap",
				" PSYoungGen      total 113152K, used 15565K [0x0000000782700000, 0x000000078a500000, 0x0000000800000000)",
				"  eden space 97280K, 16% used [0x0000000782700000,0x00000007836334f8,0x0000000788600000)",
				" ParOldGen       total 258048K, used 1024K [0x0000000687400000, 0x0000000697000000, 0x0000000782700000)",
				" Metaspace       used 364K, committed 512K, reserved 1114112K").iterator());
		// The young gen size is the PSYoungGen total (113152K), and the peak old gen is the
		// ParOldGen used figure (1024K). Metaspace size is the committed figure (512), and the
		// overall size adds the young and old totals.
		assertEquals(113152L, parallel.getYoungGenSize());
		assertEquals(1024L, parallel.getPeakOldGenSize());
		assertEquals(512L, parallel.getMetaSpaceSize());
		assertEquals(113152L + 258048L, parallel.getOverallSize());

		// this JVM's own summary (G1 by default): a whole-heap line
		JVMHeapStats live = HeapStatsParser.parseHeapStats(LiveThreadDump.jcmd("GC.heap_info").iterator());
		// The G1 summary lists the heap as a whole rather than by generation, yet it still yields
		// a positive overall and metaspace size.
		assertTrue(live.getOverallSize() > 0);
		assertTrue(live.getPeakMetaSpaceSize() > 0);
	}
}
