package com.renvalor.ycrash;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.fastthread.SmallDumps;
import com.renvalor.fastthread.api.FastThreadAPIServlet;
import com.renvalor.framework.connector.JDBCConnector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Agents' uploads as the API servlets receive them: the API key check, and each artifact of an
 * incident stored, analysed and closed.
 */
public class IncidentReceiverTest {

	public static final String KEY = "w5-key-" + System.nanoTime();
	public static final String API_KEY = "acme@" + KEY;

	@TempDir
	static Path uploadDir;
	private static String savedUploadDir;

	@BeforeAll
	static void registerKey() {
		savedUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString() + "/");
		new APIAccessDAO().insert(424242, KEY, 100, 60, "127.0.0.1");
	}

	@AfterAll
	static void removeKey() throws Exception {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement("DELETE FROM api_access WHERE api_key = ?")) {
			statement.setString(1, KEY);
			statement.execute();
		}
		if (savedUploadDir != null) {
			System.setProperty("uploadDir", savedUploadDir);
		} else {
			System.clearProperty("uploadDir");
		}
	}

	public static MockHttpServletRequest post(String apiKey, String body) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		if (apiKey != null) {
			request.setParameter("apiKey", apiKey);
		}
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		return request;
	}

	@Test
	public void apiKeyMustBeRegistered() throws Exception {
		String dump = String.join("\n", SmallDumps.lines(SmallDumps.thread("main", 1, "RUNNABLE", "at x.Main.main(Main.java:1)")));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new FastThreadAPIServlet().doProcess(post(null, dump), response);
		assertTrue(response.getContentAsString().contains("apiKey is missing"));

		response = new MockHttpServletResponse();
		new FastThreadAPIServlet().doProcess(post("acme@unknown-key", dump), response);
		assertTrue(response.getContentAsString().contains("Not Authorized to access the API"));

		response = new MockHttpServletResponse();
		new FastThreadAPIServlet().doProcess(post(API_KEY, dump), response);
		assertTrue(response.getContentAsString().contains("\"threadDumpReport\""), response.getContentAsString());
	}
}
