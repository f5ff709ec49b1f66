/*
 * Checks the JSON answer of FastThreadAPIServlet on a live dump of this JVM, and the problem list
 * built from small dumps. The first test appends a top -H section for the spinner thread to a jcmd
 * dump and analyses it through the servlet. It reads the JSON back with Gson and checks the graph
 * link, the CPU figures, the deadlock and CPU problems, and a BLOCKED state group. A body with no
 * thread in it gives an answer that contains NO_THREADS. The second test checks the number, order
 * and levels of problems for 503 threads, then checks that a one-thread dump gives none.
 */
package com.renvalor.fastthread;

import static com.renvalor.fastthread.SmallDumps.analyze;
import static com.renvalor.fastthread.SmallDumps.lock;
import static com.renvalor.fastthread.SmallDumps.thread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renvalor.fastthread.api.FastThreadAPIServlet;
import com.renvalor.fastthread.api.ThreadDumpAPIResponseBuilder;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.ProblemCountDescriptionType;
import com.renvalor.fastthread.reporter.PatternsHTMLBuilder;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.api.pojo.ProblemLevel;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class ThreadDumpAPITest {

	@Test
	public void answersProblemsAndCPUFigures() throws Exception {
		List<String> dump = LiveThreadDump.dump();
		// topH gives the spinner's nid, in decimal, as the top id, so the 99.7% CPU is matched to
		// that thread.
		dump.addAll(LiveThreadDump.topH(dump, "w7-spinner", "99.7"));
		// as YCReceiverServlet calls it for dt=td: the incident's top -H lines appended, on a child request
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-receiver");
		request.setParameter("y", "t");
		String json = (String) new FastThreadAPIServlet().analyze("/tmp/incident/threaddump.out", "threaddump.out", dump, request, null,
				"127.0.0.1", AcceptType.JSON, "ycrashReceiver", false);

		FastThreadJSONResponse response = new Gson().fromJson(json, FastThreadJSONResponse.class);
		assertTrue(response.getGraphURL().contains("/fastthreadS3Process?p="), response.getGraphURL());
		ThreadDumpReport report = response.getThreadDumpReport().get(0);
		// At least six threads: the two deadlocked ones, the spinner and the three blocked ones.
		// The JVM's own threads can add more.
		assertTrue(report.getThreadCount() >= 6);
		// The spinner is the only thread given a CPU figure, so it heads the CPU-consuming list.
		assertEquals("w7-spinner", report.getCpuConsumingThreads().get(0).getName());
		assertEquals(99.7f, report.getCpuConsumingThreads().get(0).getCpu());
		// The deadlock problem names both threads in the order shown and is the SEVERE one.
		assertTrue(report.getProblem().stream().anyMatch(p -> p.getLevel() == ProblemLevel.SEVERE && p.getDescription().contains("'w7-dl-1' and 'w7-dl-2'")));
		assertTrue(report.getProblem().stream().anyMatch(p -> p.getDescription().contains("consumes 99.7% CPU")));
		assertTrue(report.getThreadStates().stream().anyMatch(s -> s.getThreadState().equals("BLOCKED")));

		// "no dump" is a single line that holds no thread, so the servlet answers with its error
		// text instead of a report.
		String error = (String) new FastThreadAPIServlet().analyze(null, null, new ArrayList<String>(List.of("no dump")), request, null, null,
				AcceptType.JSON, "ycrashReceiver", false);
		assertTrue(error.contains(FastThreadAPIServlet.NO_THREADS));
	}

	@Test
	public void problemsAndTheirLevels() {
		List<String> threads = new ArrayList<String>();
		// Makes 501 threads with the same three-frame stack. Together with a and b below, the dump
		// has 503 threads, the count the first problem reports.
		for (int i = 0; i < 501; i++) threads.add(thread("t-" + i, 100 + i, "WAITING", "at x.W.w(W.java:1)", "at x.W.v(W.java:2)", "at x.W.u(W.java:3)"));
		// a holds 0x1 and waits for 0x2, while b holds 0x2 and waits for 0x1; the two form a
		// cycle, which the analysis reports as a deadlock.
		threads.add(thread("a", 1, "BLOCKED", lock("waiting to lock", "0x2"), lock("locked", "0x1")));
		threads.add(thread("b", 2, "BLOCKED", lock("waiting to lock", "0x1"), lock("locked", "0x2")));
		AnalysisResult result = analyze(threads.toArray(new String[0]));
		ProblemPrinter printer = new PatternsHTMLBuilder(result, new ProblemPrinter(Boolean.TRUE)).build().getProblemPrinter();
		List<Problem> problems = ThreadDumpAPIResponseBuilder.mapProblemPrinter(printer, ProblemCountDescriptionType.API_DESCRIPTION);
		// There are exactly three problems, in this order: the thread-count warning, the deadlock,
		// and the warning for the 501 threads whose stacks share the same top frame x.W.w.
		assertEquals(3, problems.size());
		assertEquals(ProblemLevel.WARNING, problems.get(0).getLevel());
		assertTrue(problems.get(0).getDescription().startsWith("The application has 503 threads"));
		assertEquals(ProblemLevel.SEVERE, problems.get(1).getLevel());
		assertTrue(problems.get(1).getDescription().contains("'a' and 'b' are in a deadlock"));
		assertEquals(ProblemLevel.WARNING, problems.get(2).getLevel());
		assertTrue(problems.get(2).getDescription().startsWith("501 threads show the same stack trace, in x.W.w"));

		// A single thread with one frame and no locks triggers none of these problems, so both the
		// mapped list and the header are empty.
		AnalysisResult quiet = analyze(thread("t", 1, "WAITING", "at x.W.w(W.java:1)"));
		ProblemPrinter none = new PatternsHTMLBuilder(quiet, new ProblemPrinter(Boolean.TRUE)).build().getProblemPrinter();
		assertTrue(ThreadDumpAPIResponseBuilder.mapProblemPrinter(none, ProblemCountDescriptionType.YC_HEADER).isEmpty());
		assertEquals("", none.buildHeader(null, quiet));
	}
}
