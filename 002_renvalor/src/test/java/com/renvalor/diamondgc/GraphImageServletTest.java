/*
 * Checks that GraphImageServlet returns, as image/png, the exact bytes of a graph an analysis
 * wrote under uploadDir/graphs. It also checks the forwards for bad requests. A relative path that
 * leaves the graphs folder, or a missing file, forwards to ./error.jsp. A missing p parameter
 * forwards to ./gc-error.jsp. The uploadDir system property points at a temporary folder for the
 * whole class and is restored afterwards.
 */
package com.renvalor.diamondgc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.ui.GraphImageServlet;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

public class GraphImageServletTest {

	static File uploadDir;
	static String previousUploadDir;

	@BeforeAll
	static void settings() throws Exception {
		uploadDir = Files.createTempDirectory("graphs").toFile();
		// System.setProperty returns the earlier value, which restore puts back, or clears the
		// property if there was none.
		previousUploadDir = System.setProperty("uploadDir", uploadDir.getAbsolutePath());
	}

	@AfterAll
	static void restore() {
		if (previousUploadDir == null) {
			System.clearProperty("uploadDir");
		} else {
			System.setProperty("uploadDir", previousUploadDir);
		}
	}

	/**
	 * Each call builds and initialises a new servlet and calls doGet directly. When p is null the
	 * parameter is not set at all.
	 */
	static MockHttpServletResponse get(String p) throws Exception {
		GraphImageServlet servlet = new GraphImageServlet();
		servlet.init(new MockServletConfig(new MockServletContext()));
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/graph-image");
		if (p != null) {
			request.setParameter("p", p);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doGet(request, response);
		return response;
	}

	@Test
	public void servesTheGraphsAnAnalysisWroteAndNothingOutsideTheirFolder() throws Exception {
		GCEasyJSONResponse analysis = new Gson().fromJson(GCAPIServletTest.analyze(GCLogParsersTest.JDK8_LOG),
				GCEasyJSONResponse.class);
		String url = analysis.getGraphs().getPauseDuration();
		// The pause-duration graph URL carries the file name URL-encoded after "?p=". It is
		// decoded here to the plain value the servlet reads.
		String p = URLDecoder.decode(url.substring(url.indexOf("?p=") + 3), StandardCharsets.UTF_8);

		MockHttpServletResponse response = get(p);
		assertEquals("image/png", response.getContentType());
		assertArrayEquals(Files.readAllBytes(new File(uploadDir, "graphs/" + p).toPath()), response.getContentAsByteArray());
		assertNull(response.getForwardedUrl());

		// A real PNG is written one level above graphs, so "../outside.png" is refused for its
		// path and not for a missing file.
		Files.write(new File(uploadDir, "outside.png").toPath(), response.getContentAsByteArray());
		assertEquals("./error.jsp", get("../outside.png").getForwardedUrl());
		assertEquals("./error.jsp", get("missing.png").getForwardedUrl());
		assertEquals("./gc-error.jsp", get(null).getForwardedUrl());
		assertTrue(new File("src/main/webapp/gc-error.jsp").isFile());
	}
}
