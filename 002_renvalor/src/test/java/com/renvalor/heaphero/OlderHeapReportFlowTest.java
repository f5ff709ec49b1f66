/*
 * Runs the older servlet flow on dumps of HeapDumpProgram. HDProcessServlet works on a local dump
 * whose path is put in the session, MyHDReportServlet reopens the stored JSON by a base64 p
 * parameter, HDS3ProcessServlet works on an object key in an S3-compatible bucket, and
 * HDProcessServlet also gets a plain text file. Success is judged by the page text answered and by
 * the WebResponse the servlet leaves in the session. uploadDir points at a temp uploads folder for
 * the class, and the storage.xml written for the remote test is deleted with the S3 credentials
 * reset, both in that test and in tearDown.
 */
package com.renvalor.heaphero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.ui.HDProcessServlet;
import com.renvalor.heaphero.ui.HDS3ProcessServlet;
import com.renvalor.heaphero.ui.MyHDReportServlet;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.S3ClientFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The older web flow on a dump of HeapDumpProgram: processing the uploaded dump (its path in the
 * session), opening its stored report by link, processing a dump kept in remote storage (the
 * S3-compatible server of scripts/s3.sh), and a file that is no heap dump.
 */
class OlderHeapReportFlowTest {
	@TempDir
	static Path dir;
	static Path uploads;
	private static String savedUploadDir;

	@BeforeAll
	static void setUp() throws Exception {
		savedUploadDir = System.getProperty("uploadDir");
		// The folder is created first because dumps and storage.xml are written into it, and the
		// property gets a trailing slash.
		uploads = Files.createDirectories(dir.resolve("uploads"));
		System.setProperty("uploadDir", uploads.toString() + "/");
	}

	@AfterAll
	static void tearDown() throws Exception {
		// Repeats the remote test's cleanup in case that test failed before its finally block ran.
		Files.deleteIfExists(uploads.resolve("storage.xml"));
		S3ClientFactory.resetCredentials();
		if (savedUploadDir != null) {
			System.setProperty("uploadDir", savedUploadDir);
		} else {
			System.clearProperty("uploadDir");
		}
	}

	/**
	 * A non-null path replaces the session's filePaths with a one-element list, and null leaves
	 * the session untouched.
	 */
	static MockHttpServletRequest request(String uri, MockHttpSession session, String path) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
		request.setSession(session);
		if (path != null) {
			List<String> paths = new ArrayList<>();
			paths.add(path);
			session.setAttribute("filePaths", paths);
		}
		return request;
	}

	/**
	 * Reads the processed report that the servlet stored in the session and requires a duplicate
	 * string and a boxed Long row from the program's dump.
	 */
	static void assertReport(MockHttpSession session) {
		WebResponse report = (WebResponse) session.getAttribute("hdJsonResponse");
		assertTrue(report.heapReportResponse.duplicateStrings.stream().anyMatch(row -> "duplicate-3".equals(row.getName())));
		assertTrue(report.heapReportResponse.boxedNumbers.stream().anyMatch(row -> "java.lang.Long".equals(row.getName())));
	}

	@Test
	void uploadedDumpShowsTheReportAgainByItsLink() throws Exception {
		Path dump = HeapDumpProgram.dump(uploads, "app.hprof");
		MockHttpSession session = new MockHttpSession();
		MockHttpServletResponse response = new MockHttpServletResponse();
		new HDProcessServlet().doPost(request("/heap-dump-process", session, dump.toString()), response);
		assertEquals("./heap-report2_0.jsp", response.getContentAsString());
		assertReport(session);

		// The stored JSON path comes from the metadata left by processing, and the link sends it
		// base64-encoded as p.
		String json = ((HDMetaData) session.getAttribute("hdMetaData")).getLocalJSONFilePath();
		MockHttpSession later = new MockHttpSession();
		MockHttpServletRequest open = request("/my-heap-report", later, null);
		open.setParameter("p", CodecUtil.base64Encode(json));
		response = new MockHttpServletResponse();
		new MyHDReportServlet().doPost(open, response);
		assertEquals("./heap-report2_0.jsp", response.getContentAsString());
		assertReport(later);

		// A copy of the same JSON placed outside the uploads folder must be refused with
		// IllegalArgumentException.
		Path outside = Files.copy(Path.of(json), dir.resolve("outside.json"));
		MockHttpServletRequest other = request("/my-heap-report", new MockHttpSession(), null);
		other.setParameter("p", CodecUtil.base64Encode(outside.toString()));
		assertThrows(IllegalArgumentException.class, () -> new MyHDReportServlet().doPost(other, new MockHttpServletResponse()));
	}

	/** Points the upload folder's storage.xml at the bucket, created if missing, of the test S3 server. */
	static void remoteStorage(Path uploads, String bucket) throws Exception {
		// Writes a properties XML whose endpoint comes from the S3_ENDPOINT system property, with
		// entry keys written as they stand.
		Files.writeString(uploads.resolve("storage.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
				+ "<entry key=\"s3.endPointURL\">" + System.getProperty("S3_ENDPOINT") + "</entry>\n"
				+ "<entry key=\"s3.bucketName\">" + bucket + "</entry>\n<entry key=\"s3.accessKey\">local-identity</entry>\n"
				+ "<entry key=\"s3.secreteKey\">local-credential</entry>\n<entry key=\"s3.region\">us-east-1</entry>\n"
				+ "</properties>\n");
		// The credentials are reset after the file is written and before the client is used.
		S3ClientFactory.resetCredentials();
		// The bucket is created only when it is absent, so a bucket left by an earlier run is
		// reused.
		if (!S3ClientFactory.withEndPointURL().doesBucketExistV2(bucket)) {
			S3ClientFactory.withEndPointURL().createBucket(bucket);
		}
	}

	@Test
	void dumpInRemoteStorageShowsTheReport() throws Exception {
		try {
			remoteStorage(uploads, "heaps");
			String key = "2026/12/17/remote--app.hprof";
			// The dump is uploaded under the key, and the servlet receives only that key,
			// base64-encoded as p.
			S3ClientFactory.withEndPointURL().putObject("heaps", key, HeapDumpProgram.dump(dir, "remote.hprof").toFile());
			MockHttpSession session = new MockHttpSession();
			MockHttpServletRequest request = request("/heap-dump-s3-process", session, null);
			request.setParameter("p", CodecUtil.base64Encode(key));
			MockHttpServletResponse response = new MockHttpServletResponse();
			new HDS3ProcessServlet().doPost(request, response);
			assertEquals("./heap-report2_0.jsp", response.getContentAsString());
			assertReport(session);
		} finally {
			// Removes the remote config even if an assertion failed, so later tests see local
			// storage again.
			Files.deleteIfExists(uploads.resolve("storage.xml"));
			S3ClientFactory.resetCredentials();
		}
	}

	@Test
	void fileThatIsNoHeapDumpAnswersTheErrorPage() throws Exception {
		// The file has the .hprof extension but holds only text.
		Path text = Files.writeString(uploads.resolve("notes.hprof"), "not a heap dump\n");
		MockHttpSession session = new MockHttpSession();
		MockHttpServletResponse response = new MockHttpServletResponse();
		new HDProcessServlet().doPost(request("/heap-dump-process", session, text.toString()), response);
		// The error page is checked as a forward, not as the response body like the success page.
		assertEquals("./heap-error.jsp", response.getForwardedUrl());
		assertTrue(String.valueOf(session.getAttribute("error")).contains("Heap Dump format not recognized"));
	}
}
