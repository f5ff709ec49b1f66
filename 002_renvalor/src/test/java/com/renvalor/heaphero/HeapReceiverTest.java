/*
 * Puts the dump made by HeapDumpProgram through each heap upload route and checks the stored
 * analysis. setUp points uploadDir at a temporary folder, registers an API key, and makes one dump
 * that every test shares; tearDown deletes the key and restores uploadDir. The tests post the dump
 * gzipped to YCReceiverServletHeap, in interleaved chunks and whole to
 * YCReceiverServletHeapWebUpload, in gzipped chunks to YCReceiverServletHeap2 with remote storage,
 * and inside an agent bundle to BundleUploadServlet. Each test reads the result back through
 * StoreMan, TrackHDAnalysisServlet, ReportLoaderHDServlet or HDGetReportDataServlet.
 */
package com.renvalor.heaphero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.ui.HDGetReportDataServlet;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.S3ClientFactory;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.api.YCReceiverServletHeap;
import com.renvalor.ycrash.api.YCReceiverServletHeap2;
import com.renvalor.ycrash.api.YCReceiverServletHeapWebUpload;
import com.renvalor.ycrash.IncidentReceiverTest;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.ReportLoaderHDServlet;
import com.renvalor.ycrash.ui.TrackHDAnalysisServlet;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockPart;

/**
 * The heap dump of HeapDumpProgram analysed into an incident: posted to /yc-receiver-heap (on a
 * receiver instance), and inside an agent zip posted to /bundle-upload.
 */
class HeapReceiverTest {
	/**
	 * The nanoTime suffix gives each run its own key, so a row left in api_access by an earlier
	 * run does not clash. Requests send the key prefixed with "acme@", and the report URLs below
	 * carry ou=acme.
	 */
	static final String KEY = "w9-receiver-" + System.nanoTime();
	static final String API_KEY = "acme@" + KEY;

	@TempDir
	static Path dir;
	static Path dump;
	private static String savedUploadDir;

	@BeforeAll
	static void setUp() throws Exception {
		savedUploadDir = System.getProperty("uploadDir");
		// Every upload of this class is stored under this temporary folder.
		System.setProperty("uploadDir", dir.resolve("uploads").toString() + "/");
		// The key has to be in api_access before any servlet sees API_KEY; tearDown deletes this
		// row again.
		new APIAccessDAO().insert(424244, KEY, 100, 60, "127.0.0.1");
		// The dump is made once, in a JVM of its own, and the tests only read it.
		dump = HeapDumpProgram.dump(dir, "app.hprof");
	}

	@AfterAll
	static void tearDown() throws Exception {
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

	/**
	 * The key, de and ts together name the incident that the tracking and report servlets look up.
	 */
	static MockHttpServletRequest incident(String de, String ts) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/TrackHDAnalysisServlet");
		request.setParameter("apiKey", API_KEY);
		request.setParameter("de", de);
		request.setParameter("ts", ts);
		return request;
	}

	/** TrackHDAnalysisServlet's answer for the incident; it waits while the analysis runs. */
	static String track(MockHttpServletRequest incident) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new TrackHDAnalysisServlet().service(incident, response);
		return response.getContentAsString();
	}

	@Test
	void heapDumpPostedToTheReceiverIsAnalysedIntoTheIncident() throws Exception {
		// The dump is gzipped to match the Content-Encoding=gz parameter sent with it.
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (OutputStream out = new GZIPOutputStream(gz)) {
			Files.copy(dump, out);
		}
		String ts = "2026-12-17T09-08-07";
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-receiver-heap");
		request.setParameter("apiKey", API_KEY);
		request.setParameter("de", "host2");
		request.setParameter("ts", ts);
		// With waitFor set, the body of the response is read below as the analysis JSON.
		request.setParameter("waitFor", "true");
		request.setParameter("Content-Encoding", "gz");
		request.setContent(gz.toByteArray());
		MockHttpServletResponse response = new MockHttpServletResponse();
		// the calendar incident of an upload is kept on a receiver (or dashboard) instance
		System.setProperty("cloudInstance", "receiver");
		try {
			// doPost runs directly with the mock request; no container is involved.
			new YCReceiverServletHeap().doPost(request, response);
		} finally {
			// cloudInstance is cleared in finally, so the other tests run as a plain instance.
			System.clearProperty("cloudInstance");
		}
		HeapHeroJSONResponse answer = new Gson().fromJson(response.getContentAsString(), HeapHeroJSONResponse.class);
		assertTrue(answer.getGraphURL().contains("/my-heap-report?p="), response.getContentAsString());
		// The dump's String copies make java.lang.String appear among the large objects.
		assertTrue(answer.getLargeObjects().stream().anyMatch(type -> "java.lang.String".equals(type.getClassName())));

		MockHttpServletRequest incident = incident("host2", ts);
		StoreMan storeMan = StoreMan.getInstance(incident);
		// The analysis is stored as JSON in the incident's RCA folder, under the heap dump type's
		// file name. Its total size must equal the size in the answer.
		String stored = storeMan.computeStorageDir(incident, Workflow.RCA) + YCrashDataType.HEAP_DUMP.fileName();
		assertEquals(answer.getTotalSize(), new Gson().fromJson(storeMan.read(stored).get(0), HeapHeroJSONResponse.class).getTotalSize());
		// Once the stored analysis exists, the tracker answers FILE_FOUND.
		assertEquals(TrackHDAnalysisServlet.FILE_FOUND, track(incident));

		// the incident's heap report (/yc-load-report-hd) opens the older report of the stored analysis
		MockHttpSession session = new MockHttpSession();
		// The incident opens heap-report2_0.jsp and leaves a WebResponse in the session whose
		// total count matches the answer. A device that has no incident, host9, gets the no-data
		// page instead.
		assertEquals("/heap-report2_0.jsp?ou=acme&de=host2&app=yc&ts=" + ts,
				IncidentReceiverTest.load(new ReportLoaderHDServlet(), session, "ou", "acme", "de", "host2", "ts", ts));
		assertEquals(answer.getTotalCount(), ((WebResponse) session.getAttribute("hdJsonResponse")).heapReportResponse.heapStatsResponse.totalCount);
		assertEquals("/yc-report-no-data.jsp?dumpType=hd&ou=acme&de=host9&app=yc&ts=" + ts,
				IncidentReceiverTest.load(new ReportLoaderHDServlet(), session, "ou", "acme", "de", "host9", "ts", ts));
	}

	/**
	 * Two web uploads sent in interleaved chunks by one uploader, on a plain instance and on a
	 * receiver, each join into their own analysed dump.
	 */
	@Test
	void webUploadsInInterleavedChunksStoreTheirOwnAnalyses() throws Exception {
		byte[] bytes = Files.readAllBytes(dump);
		// Runs once as a plain instance (null) and once as a receiver.
		for (String instance : new String[] { null, "receiver" }) {
			YCReceiverServletHeapWebUpload servlet = new YCReceiverServletHeapWebUpload();
			// Both devices share one session per instance, so their uploads must be kept apart by
			// de.
			MockHttpSession session = new MockHttpSession();
			Map<String, String> links = new HashMap<>();
			// The chunk size is length/3 + 1, which makes three chunks. For a length of 300, size
			// is 101 and the ranges are 0-100, 101-201 and 202-299.
			for (int from = 0, size = bytes.length / 3 + 1; from < bytes.length; from += size) {
				// Both devices send each range before either sends the next, so the two uploads
				// interleave.
				for (String device : new String[] { "web", "web2" }) {
					int to = Math.min(from + size, bytes.length);
					MockHttpServletRequest request = new MockHttpServletRequest("POST", "/YCReceiverServletHeapWebUpload");
					request.setSession(session);
					request.setParameter("apiKey", API_KEY);
					request.setParameter("de", device);
					request.setParameter("ts", "2026-12-17T08-07-06");
					// Content-Range uses an inclusive end, hence to - 1, and gives the total
					// length after "/".
					request.addHeader("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + bytes.length);
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					// A hand-built multipart body with boundary "b" holds just this chunk as the
					// file part.
					body.writeBytes(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + device + ".hprof\"\r\n\r\n")
							.getBytes(StandardCharsets.US_ASCII));
					body.write(bytes, from, to - from);
					body.writeBytes("\r\n--b--\r\n".getBytes(StandardCharsets.US_ASCII));
					request.setContentType("multipart/form-data; boundary=b");
					request.setContent(body.toByteArray());
					MockHttpServletResponse response = new MockHttpServletResponse();
					if (instance != null) {
						System.setProperty("cloudInstance", instance);
					}
					try {
						servlet.doPost(request, response);
					} finally {
						System.clearProperty("cloudInstance");
					}
					// Each answer replaces the last one for that device, so the link that stays is
					// the answer to the final chunk.
					links.put(device, new JSONObject(response.getContentAsString()).optString("results"));
				}
			}
			// Different links show that the two uploads were not merged into one.
			assertTrue(!links.get("web").equals(links.get("web2")), links.toString());
			for (String link : links.values()) {
				assertTrue(link.startsWith("./heap-report-overview.jsp?p="), link);
				MockHttpServletRequest overview = new MockHttpServletRequest("GET", "/heap-report-overview.jsp");
				overview.setParameter("apiKey", API_KEY);
				// The text after the "=" of the link is the storage location; the stored
				// statistics JSON is read from under it.
				String stored = String.join("", StoreMan.getInstance(overview).read(link.substring(link.indexOf("=") + 1) + "/jxray/jxray-response.json"));
				int objects = Integer.parseInt(new JSONObject(stored).getJSONObject("statistics").getJSONArray("data").getJSONObject(0)
						.getString("objectCount").replace(",", ""));
				// The dump holds 20,000 strings and 20,000 Longs, so more than 40,000 objects
				// means all chunks were joined into one dump.
				assertTrue(objects > 40000, instance + ": " + stored);
			}
		}
	}

	/** A web upload sent whole, in one request without a Content-Range header, is analysed too. */
	@Test
	void webUploadInOneRequestStoresItsAnalysis() throws Exception {
		// Without Content-Range, the body is taken as the whole file in one request.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/YCReceiverServletHeapWebUpload");
		request.setParameter("apiKey", API_KEY);
		request.setParameter("de", "web3");
		request.setParameter("ts", "2026-12-17T08-07-07");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.writeBytes("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"web3.hprof\"\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		body.write(Files.readAllBytes(dump));
		body.writeBytes("\r\n--b--\r\n".getBytes(StandardCharsets.US_ASCII));
		request.setContentType("multipart/form-data; boundary=b");
		request.setContent(body.toByteArray());
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCReceiverServletHeapWebUpload().doPost(request, response);
		String link = new JSONObject(response.getContentAsString()).optString("results");
		assertTrue(link.startsWith("./heap-report-overview.jsp?p="), response.getContentAsString());
	}

	/**
	 * On a receiver with remote storage, a dump sent in three chunks to /YCReceiverServletHeap2
	 * answers every section of its incident heap report once the local copy is gone.
	 */
	@Test
	void incidentHeapReportOnRemoteStorageReadsTheStoredDump() throws Exception {
		Path uploads = dir.resolve("uploads");
		// The folder must exist before the remote storage setup; storage.xml written into it is
		// deleted in finally.
		Files.createDirectories(uploads);
		System.setProperty("cloudInstance", "receiver");
		try {
			OlderHeapReportFlowTest.remoteStorage(uploads, "receiver-heaps");
			ByteArrayOutputStream gz = new ByteArrayOutputStream();
			try (OutputStream out = new GZIPOutputStream(gz)) {
				Files.copy(dump, out);
			}
			byte[] bytes = gz.toByteArray();
			String ts = "2026-12-17T11-12-13";
			// The gzipped bytes are split into three chunks the same way as in the web upload
			// test.
			for (int from = 0, size = bytes.length / 3 + 1; from < bytes.length; from += size) {
				MockHttpServletRequest chunk = HeapReportFlowTest.chunk(bytes, from, Math.min(from + size, bytes.length), ts);
				chunk.setParameter("apiKey", API_KEY);
				chunk.setParameter("de", "remote");
				// waitFor is dropped from each chunk; the track call below is what waits for the
				// analysis.
				chunk.removeParameter("waitFor");
				new YCReceiverServletHeap2().doPost(chunk, new MockHttpServletResponse());
			}
			MockHttpServletRequest incident = incident("remote", ts);
			incident.setParameter("isWCReport", "true");
			assertEquals(TrackHDAnalysisServlet.FILE_FOUND, track(incident));
			// Deletes the local files that carry YC_BIN_EXTENSION, so the report must read the
			// dump from remote storage.
			try (Stream<Path> files = Files.walk(uploads)) {
				for (Path file : files.filter(file -> file.toString().contains(YCReceiverServletHeap2.YC_BIN_EXTENSION) && Files.isRegularFile(file)).toList()) {
					Files.delete(file);
				}
			}
			MockHttpSession session = new MockHttpSession();
			String incidentQuery = "isWCReport=true&ou=acme&de=remote&app=yc&ts=" + ts;
			assertEquals("/heap-report-wc.jsp?" + incidentQuery, IncidentReceiverTest.load(new ReportLoaderHDServlet(), session,
					"ou", "acme", "de", "remote", "ts", ts, "isWCReport", "true"));
			Map<String, JsonObject> answers = new HashMap<>();
			for (String section : HeapReportFlowTest.sections()) {
				// Splits a section on "?", "&" and "=": "histogram?x=y" gives histogram, x, y. The
				// first item becomes the path after the servlet name, and the rest are name/value
				// pairs.
				List<String> params = new ArrayList<>(List.of(section.split("[?&=]")));
				params.addAll(List.of("apiKey", API_KEY, "ou", "acme", "de", "remote", "app", "yc", "ts", ts, "isWCReport", "true"));
				JsonObject rows = HeapReportFlowTest.get(new HDGetReportDataServlet(), "/HDGetReportDataServlet/" + params.remove(0), session,
						params.toArray(new String[0]));
				assertTrue(rows.get("status").getAsBoolean(), section + ": " + rows);
				answers.put(section.split("\\?")[0], rows);
			}
			assertTrue(answers.get("filename").toString().contains("heap-report-wc.jsp?" + incidentQuery), answers.get("filename").toString());
			// The dump holds 20,000 Longs, so the histogram has at least that many.
			assertTrue(HeapReportFlowTest.find(answers.get("histogram").getAsJsonArray("data"), "java.lang.Long").get("objects").getAsInt() >= 20000);
		} finally {
			System.clearProperty("cloudInstance");
			// Removes the storage config and resets the S3 credentials, so later tests use local
			// storage again.
			Files.deleteIfExists(uploads.resolve("storage.xml"));
			S3ClientFactory.resetCredentials();
		}
	}

	@Test
	void heapDumpInsideABundleIsAnalysedIntoTheIncident() throws Exception {
		// The heap dump is zipped by itself, and that zip goes into the bundle under the agent
		// file name next to meta-info.txt.
		ByteArrayOutputStream heapZip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(heapZip)) {
			out.putNextEntry(new ZipEntry("app.hprof"));
			Files.copy(dump, out);
		}
		ByteArrayOutputStream bundle = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bundle)) {
			out.putNextEntry(new ZipEntry("meta-info.txt"));
			out.write("hostName=w9box\nprocessId=7".getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry(YCrashDataType.HEAP_DUMP.agentFileName()));
			out.write(heapZip.toByteArray());
		}
		MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
		request.setParameter("apiKey", API_KEY);
		request.setParameter("tags", "heap");
		// The CSRF token parameter is the session id of the request.
		request.setParameter(BundleUploadServlet.YC_CSRF_TOKEN, request.getSession().getId());
		request.addPart(new MockPart(BundleUploadServlet.BUNDLE_FILE, "yc-w9.zip", bundle.toByteArray()));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new BundleUploadServlet().doPost(request, response);
		JSONObject answer = new JSONObject(response.getContentAsString());
		assertTrue(answer.getBoolean("status"), answer.toString());
		String url = answer.getString("results");

		// The incident's ts is the part of the results URL after "&ts=".
		MockHttpServletRequest incident = incident("host", url.substring(url.indexOf("&ts=") + 4));
		incident.setParameter("isWCReport", "true");
		assertEquals(TrackHDAnalysisServlet.FILE_FOUND, track(incident));
		// the report's performance sections wait for the analysis still running
		incident.setRequestURI("/HDGetReportDataServlet/heap-statistics");
		MockHttpServletResponse statistics = new MockHttpServletResponse();
		new HDGetReportDataServlet().service(incident, statistics);
		JSONObject rows = new JSONObject(statistics.getContentAsString());
		// More than 40,000 objects shows that the statistics cover the whole dump, with its
		// strings and Longs.
		assertTrue(Integer.parseInt(rows.getJSONArray("data").getJSONObject(0).getString("objectCount").replace(",", "")) > 40000,
				rows.toString());
	}
}
