/*
 * Uploads a gzip-compressed heap dump of HeapDumpProgram to HeapHeroServlet in two multipart
 * chunks, then replays each report section that heap-report-wc.jsp lists, and then the page's
 * drill-down servlets, checking every answer. A per-run API key is inserted into api_access before
 * the tests and deleted after them, and the uploadDir system property points at a temp folder only
 * while the class runs. Both chunks carry the same ts and de. All section requests share one
 * MockHttpSession, and the drill-down requests reuse it, so they must run after the sections. The
 * analysis is also looked up by the tracking and report-loader servlets.
 */
package com.renvalor.heaphero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.heaphero.api.HeapHeroServlet;
import com.renvalor.heaphero.entity.HDFilesStorageStatus;
import com.renvalor.heaphero.ui.EATGetIOBoundClassOfClassRefServlet;
import com.renvalor.heaphero.ui.EATGetIOObjectRefServlet;
import com.renvalor.heaphero.ui.EATGetPathToGCRootServlet;
import com.renvalor.heaphero.ui.EATGetThreadStackServlet;
import com.renvalor.heaphero.ui.HDGetReportDataServlet;
import com.renvalor.ycrash.IncidentReceiverTest;
import com.renvalor.ycrash.ui.ReportLoaderHDServlet;
import com.renvalor.ycrash.ui.TrackHDAnalysisServlet;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The heap dump of HeapDumpProgram, gzip-compressed, uploaded to the heap API in two chunks as the
 * web page sends it; then the report page's sections, in the page's order, read from the stored
 * analysis, and the page's drill-downs on the dump they left in the session.
 */
class HeapReportFlowTest {
	/**
	 * The nanoTime suffix makes the key unique per run, so the insert in setUp and the DELETE in
	 * tearDown touch only this run's row.
	 */
	static final String KEY = "w9-key-" + System.nanoTime();
	/**
	 * Requests send the key with the "acme@" prefix, and the report-loader URL checked at the end
	 * carries ou=acme to match.
	 */
	static final String API_KEY = "acme@" + KEY;

	@TempDir
	static Path dir;
	/**
	 * Holds the uploadDir value seen before setUp, or null if it was unset, so tearDown can
	 * restore or clear it.
	 */
	private static String savedUploadDir;

	@BeforeAll
	static void setUp() {
		savedUploadDir = System.getProperty("uploadDir");
		// The value keeps a trailing slash, for example "<temp>/uploads/".
		System.setProperty("uploadDir", dir.resolve("uploads").toString() + "/");
		new APIAccessDAO().insert(424243, KEY, 100, 60, "127.0.0.1");
	}

	@AfterAll
	static void tearDown() throws Exception {
		// The DELETE matches the bare KEY, the same value that was inserted, not API_KEY.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("DELETE FROM api_access WHERE api_key = ?")) {
			statement.setString(1, KEY);
			statement.execute();
		}
		if (savedUploadDir != null) {
			System.setProperty("uploadDir", savedUploadDir);
		} else {
			System.clearProperty("uploadDir");
		}
	}

	/** The sections heap-report-wc.jsp asks for, in its order, with the parameters it sends. */
	static List<String> sections() throws Exception {
		// The path is relative to the working directory, so the test must run from the module
		// root.
		String page = Files.readString(Path.of("src/main/webapp/heap-report-wc.jsp"));
		// Captures the text between the brackets of the first "var sections = [ ... ]"
		// declaration, and the assertTrue fails the test if the page no longer has one.
		Matcher list = Pattern.compile("var sections = \\[([^\\]]*)\\]").matcher(page);
		assertTrue(list.find());
		List<String> sections = new ArrayList<>();
		for (Matcher m = Pattern.compile("\"([^\"]+)\"").matcher(list.group(1)); m.find();) {
			// Adds paging to each quoted name, for example "d-string" becomes
			// "d-string?start=0&length=10", while a name already holding "?" gets
			// "&start=0&length=10".
			sections.add(m.group(1) + (m.group(1).contains("?") ? "&" : "?") + "start=0&length=10");
		}
		return sections;
	}

	/**
	 * Builds one multipart POST that carries bytes [from, to) of all, and the Content-Range end is
	 * inclusive, so from 0 and to 32 of 64 bytes gives "bytes 0-31/64".
	 */
	static MockHttpServletRequest chunk(byte[] all, int from, int to, String ts) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyze-hd-api");
		request.setParameter("apiKey", API_KEY);
		request.setParameter("de", "host1");
		request.setParameter("ts", ts);
		request.setParameter("isWebUpload", "true");
		request.setParameter("waitFor", "true");
		request.setParameter("Content-Encoding", "gz");
		request.addHeader("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + all.length);
		// The boundary includes from, so each chunk has its own boundary, and it must match the
		// one in the content type set below.
		String boundary = "----chunk" + from;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"app.hprof.gz\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		// Only the slice is written between the part headers and the closing boundary, not the
		// whole array.
		body.write(all, from, to - from);
		body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		request.setContentType("multipart/form-data; boundary=" + boundary);
		request.setContent(body.toByteArray());
		return request;
	}

	/**
	 * params are alternating name/value pairs, so an odd count throws
	 * ArrayIndexOutOfBoundsException, and a body that is not a JSON object fails the parse.
	 */
	static JsonObject get(HttpServlet servlet, String uri, MockHttpSession session, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		request.setSession(session);
		for (int i = 0; i < params.length; i += 2) {
			request.setParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
	}

	/**
	 * Matches on the row's JSON text, so the text can be a value or a quoted name. It returns the
	 * first matching row or fails with the whole array.
	 */
	static JsonObject find(JsonArray rows, String text) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).toString().contains(text)) {
				return rows.get(i).getAsJsonObject();
			}
		}
		throw new AssertionError(text + " not in " + rows);
	}

	/** A chunk answered with a request for the next one succeeded: no error is stored for it, in JSON or XML. */
	@Test
	void chunkAskingForTheNextOneStoresNoError() throws Exception {
		List<String> errors = new ArrayList<>();
		// The override records what would be written to storage as an error, so the test can
		// assert that nothing was.
		HeapHeroServlet servlet = new HeapHeroServlet() {
			@Override
			protected void writeErrorResponseToStorage(String responseJSON, HttpServletRequest request, HDFilesStorageStatus status) {
				errors.add(responseJSON);
			}
		};
		for (String accept : new String[] { "json", "xml" }) {
			// 64 zero bytes with only 0-31 sent leaves more to come, so the servlet's answer is
			// the request for the next chunk.
			MockHttpServletRequest request = chunk(new byte[64], 0, 32, "2026-12-17T10-11-13");
			// A different de for each format keeps the two uploads apart.
			request.setParameter("de", "host-" + accept);
			request.setParameter("accept", accept);
			MockHttpServletResponse response = new MockHttpServletResponse();
			servlet.doPost(request, response);
			assertTrue(response.getContentType().startsWith("application/" + accept), response.getContentType());
		}
		// The list is empty only if neither the JSON nor the XML answer stored an error.
		assertEquals(List.of(), errors);
	}

	@Test
	void chunkedUploadIsAnalysedAndItsReportSectionsAnswer() throws Exception {
		Path dump = HeapDumpProgram.dump(dir, "app.hprof");
		Path gz = dir.resolve("app.hprof.gz");
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(gz))) {
			Files.copy(dump, out);
		}
		byte[] bytes = Files.readAllBytes(gz);
		String ts = "2026-12-17T10-11-12";
		// Integer halving, so for 1001 bytes half is 500 and the chunks go as "bytes 0-499/1001"
		// and "bytes 500-1000/1001".
		int half = bytes.length / 2;

		MockHttpServletResponse first = new MockHttpServletResponse();
		new HeapHeroServlet().doPost(chunk(bytes, 0, half, ts), first);
		// Only the first answer's status is checked, because it has no report URL yet.
		assertTrue(first.getContentAsString().contains("\"status\":true"), first.getContentAsString());

		MockHttpServletResponse last = new MockHttpServletResponse();
		new HeapHeroServlet().doPost(chunk(bytes, half, bytes.length, ts), last);
		JsonObject answer = JsonParser.parseString(last.getContentAsString()).getAsJsonObject();
		assertTrue(answer.get("status").getAsBoolean(), last.getContentAsString());
		String graphURL = answer.get("graphURL").getAsString();
		assertTrue(graphURL.contains("/heap-report-wc.jsp?p="), graphURL);
		// The encoded p value after "?p=" is decoded here and sent with every section request.
		String p = URLDecoder.decode(graphURL.substring(graphURL.indexOf("?p=") + 3), StandardCharsets.UTF_8);

		MockHttpSession session = new MockHttpSession();
		HDGetReportDataServlet report = new HDGetReportDataServlet();
		Map<String, JsonObject> answers = new HashMap<>();
		for (String section : sections()) {
			// For "d-string?start=0&length=10" this split gives five parts: the section name, then
			// start, 0, length and 10.
			String[] parts = section.split("[?&=]");
			// Drops the name and pads to parts.length + 1. For five parts that gives six slots,
			// whose last two start as null and are set just below to "p" and its value.
			String[] params = Arrays.copyOf(Arrays.copyOfRange(parts, 1, parts.length), parts.length + 1);
			params[parts.length - 1] = "p";
			params[parts.length] = p;
			// The section name becomes the last path segment, and the shared session carries the
			// loaded dump to the next requests.
			JsonObject rows = get(report, "/HDGetReportDataServlet/" + parts[0], session, params);
			assertTrue(rows.get("status").getAsBoolean(), section + ": " + rows);
			answers.put(parts[0], rows);
		}
		// The duplicate-string section's first data row holds the histogram, which must include
		// the string HeapDumpProgram makes.
		JsonArray top = answers.get("d-string").getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonArray("topDuplicateHistogram");
		assertTrue(top.toString().contains("duplicate-7"), top.toString());

		// the drill-downs of the page, on the dump the report sections left in the session
		JsonObject program = answers.get("dominator-tree").getAsJsonArray("data").get(0).getAsJsonObject();
		// The first dominator-tree row is expected to be the HeapDumpProgram object, whose
		// objectId starts the drill-downs.
		assertTrue(program.get("label").getAsString().contains("HeapDumpProgram"), program.toString());
		// Lists the objects that the program object refers to, and from these the ArrayList is
		// picked.
		JsonObject refs = get(new EATGetIOObjectRefServlet(), "/EATGetIOObjectRefServlet", session, "type", "outgoing_children",
				"parentId", program.get("objectId").getAsString());
		JsonObject list = find(refs.getAsJsonArray("data"), "java.util.ArrayList");
		// The path from that list to a GC root should pass through HeapDumpProgram.
		JsonObject path = get(new EATGetPathToGCRootServlet(), "/EATGetPathToGCRootServlet", session, "type", "path_to_gc_root",
				"originId", list.get("objectId").getAsString(), "length", "10");
		assertTrue(path.toString().contains("HeapDumpProgram"), path.toString());
		JsonObject classRefs = get(new EATGetIOBoundClassOfClassRefServlet(), "/EATGetIOBoundClassOfClassRefServlet", session,
				"type", "outgoing", "parentId", program.get("objectId").getAsString());
		assertTrue(classRefs.getAsJsonArray("data").size() > 0, classRefs.toString());
		// The thread section's first data row lists thread items, and the quoted "main" picks the
		// main thread by its name.
		JsonObject main = find(answers.get("thread").getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonArray("items"), "\"main\"");
		JsonObject stack = get(new EATGetThreadStackServlet(), "/EATGetThreadStackServlet", session, "type", "/thread-stacktrace",
				"originId", main.get("objectId").getAsString());
		assertTrue(stack.toString().contains("HeapDumpProgram.main"), stack.toString());

		// Tracking uses the same apiKey, de and ts as the upload, with the web-report flag.
		MockHttpServletRequest track = new MockHttpServletRequest("GET", "/TrackHDAnalysisServlet");
		track.setParameter("apiKey", API_KEY);
		track.setParameter("de", "host1");
		track.setParameter("ts", ts);
		track.setParameter("isWCReport", "true");
		MockHttpServletResponse tracked = new MockHttpServletResponse();
		new TrackHDAnalysisServlet().service(track, tracked);
		assertEquals(TrackHDAnalysisServlet.FILE_FOUND, tracked.getContentAsString());
		// The loader answers a page URL that carries ou from the key prefix, the device, app=yc
		// and the same ts.
		assertEquals("/heap-report-wc.jsp?isWCReport=true&ou=acme&de=host1&app=yc&ts=" + ts, IncidentReceiverTest.load(new ReportLoaderHDServlet(),
				new MockHttpSession(), "ou", "acme", "de", "host1", "ts", ts, "isWCReport", "true"));
	}
}
