/*
 * Drives FastThreadS3ProcessServlet as a share link would. The p parameter is the base64 of one or
 * more stored dump paths joined by newlines. Dumps from LiveThreadDump are written into a JUnit
 * temp folder, set as the uploadDir system property for the class and restored afterwards. One
 * path is expected to forward to ft-thread-report.jsp and two paths to ft-thread-report-multi.jsp.
 * An unparsable file or a path outside the folder writes ./ft-error.jsp into the response body.
 */
package com.renvalor.fastthread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.ui.FastThreadS3ProcessServlet;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.UserErrorUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Reopening stored thread dumps through a share link (p = base64 of their paths), as a browser
 * does.
 */
public class FastThreadS3ProcessServletTest {

	@TempDir
	static Path uploadDir;
	private static String previousUploadDir;

	@BeforeAll
	public static void setUploadDir() {
		// Kept so that restoreUploadDir can put it back, or clear the property if it was unset.
		previousUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
	}

	@AfterAll
	public static void restoreUploadDir() {
		if (previousUploadDir == null) System.clearProperty("uploadDir");
		else System.setProperty("uploadDir", previousUploadDir);
	}

	@Test
	public void showsReportOfStoredDump() throws Exception {
		List<String> dump = LiveThreadDump.dump();
		// Appends a top -H section that gives w7-spinner 99.7 %CPU, which the report is expected
		// to show in its CPU row.
		dump.addAll(LiveThreadDump.topH(dump, "w7-spinner", "99.7"));
		MockHttpServletRequest request = open(store("a--threaddump.txt", dump).toString());
		MockHttpServletResponse response = new MockHttpServletResponse();
		new FastThreadS3ProcessServlet().doGet(request, response);

		assertEquals("/ft-thread-report.jsp", response.getForwardedUrl());
		List<AnalysisResult> results = (List<AnalysisResult>) request.getSession().getAttribute(ThreadUtil.ANALYSIS_RESULTS);
		String report = results.get(0).getReport().toString();
		assertTrue(report.contains("Total threads: <b>" + results.get(0).getThreadDump().getThreads().size()));
		assertTrue(report.contains("<td>BLOCKED</td>"));
		// One row expected for the w7-blocked group: 3 threads, all BLOCKED.
		assertTrue(report.contains("<tr><td>w7-blocked</td><td>3</td><td>BLOCKED: 3</td></tr>"));
		// the free edition's report names the problems only in the sections (ProblemPrinter not verbose)
		assertTrue(report.contains("<h3>Deadlock</h3>"));
		assertTrue(report.contains("<p>w7-dl-1 waits for"));
		assertTrue(report.contains("<li>w7-spinner (RUNNABLE) holds the lock taken in"));
		assertTrue(report.contains("<li>w7-blocked-2 (BLOCKED) </li>"));
		assertTrue(report.contains("<tr><td>w7-spinner</td><td>99.7</td>"));
		// The share URL in the session is expected to carry isSharedReport=t, matching the
		// request.
		assertTrue(((String) request.getSession().getAttribute(ThreadUtil.SHARE_URL)).contains("isSharedReport=t"));
	}

	@Test
	public void comparesTwoDumps() throws Exception {
		Path first = store("b--first.txt", LiveThreadDump.dump());
		Path second = store("c--second.txt", LiveThreadDump.dump());
		// Both paths go into one p value, separated by a newline, which asks for a comparison.
		MockHttpServletRequest request = open(first + "\n" + second);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new FastThreadS3ProcessServlet().doGet(request, response);

		assertEquals("/ft-thread-report-multi.jsp", response.getForwardedUrl());
		MultiDumpAnalysisResult multi = (MultiDumpAnalysisResult) request.getSession().getAttribute(ThreadUtil.MULTI_DUMP_RESULT);
		assertEquals(2, multi.getAnalysisResults().size());
		assertTrue(multi.getBlockedInAllDumps().stream().anyMatch(t -> t.getName().equals("w7-dl-1")));
		// The comparison report is expected to link to the second dump's own report via dumpId=2.
		assertTrue(multi.getReport().toString().contains("ft-thread-report.jsp?dumpId=2"));
	}

	@Test
	public void unreadableFilesAnswerErrorPage() throws Exception {
		// A file with no dump lines puts the error page path into the body rather than forwarding,
		// and sets the error attribute.
		MockHttpServletRequest request = open(store("d--notes.txt", List.of("just some notes")).toString());
		MockHttpServletResponse response = new MockHttpServletResponse();
		new FastThreadS3ProcessServlet().doGet(request, response);
		assertEquals("./ft-error.jsp", response.getContentAsString());
		assertEquals(UserErrorUtil.THREAD_PARSING_FAILED, request.getSession().getAttribute("error"));

		// a path outside the upload folder is not opened
		request = open("/etc/hostname");
		response = new MockHttpServletResponse();
		new FastThreadS3ProcessServlet().doGet(request, response);
		assertEquals("./ft-error.jsp", response.getContentAsString());
	}

	@Test
	public void newReportOnReceiverInstanceIsRecorded() throws Exception {
		Path dump = store("e--threaddump.txt", LiveThreadDump.dump());
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/fastthreadS3Process");
		// This POST names the file through the filePaths session attribute instead of p.
		// cloudInstance is cleared in finally so it cannot leak into other tests.
		request.getSession().setAttribute("filePaths", new java.util.ArrayList<String>(List.of(dump.toString())));
		request.setParameter("apiKey", "w7ou@w7key");
		System.setProperty("cloudInstance", "receiver");
		try {
			new FastThreadS3ProcessServlet().doPost(request, new MockHttpServletResponse());
		} finally {
			System.clearProperty("cloudInstance");
		}
		// the receiver instance stores the new report's API answer as an incident
		List<String> files = new java.util.ArrayList<String>();
		com.renvalor.util.FileUtil.listFilesRecursively(uploadDir.resolve("ycrash").toString(), files);
		// Looks under uploadDir/ycrash for td-api-response.json. get() fails the test if no such
		// file was written.
		String json = files.stream().filter(f -> f.endsWith("td-api-response.json")).findFirst().get();
		assertTrue(Files.readString(Path.of(json)).contains("\"threadDumpReport\""));
	}

	private static Path store(String name, List<String> lines) throws Exception {
		// Files.write returns the written path, which callers pass on as the content of p.
		return Files.write(uploadDir.resolve(name), lines);
	}

	private static MockHttpServletRequest open(String oneLineFilePath) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/fastthreadS3Process");
		request.setParameter("p", CodecUtil.base64Encode(oneLineFilePath));
		// Every opened request is marked as a shared report.
		request.setParameter("isSharedReport", "t");
		return request;
	}
}
