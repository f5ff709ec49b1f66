package com.renvalor.ycrash.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.storage.StoreMan;

import java.nio.file.Path;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The dashboard over incidents of two days of March 2024 (shop on the 5th, billing on the 6th).
 */
class DashboardServletsTest {

	static final String OU = "acme";

	@TempDir
	static Path uploadDir;
	private static String savedUploadDir;

	@BeforeAll
	static void storeIncidents() {
		savedUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
		incident("2024-03-05T10-15-00", "host1", "shop", "tags=checkout");
		incident("2024-03-06T22-40-30", "host2", "billing", "gcError=2");
	}

	@AfterAll
	static void restoreUploadDir() {
		if (savedUploadDir != null) {
			System.setProperty("uploadDir", savedUploadDir);
		} else {
			System.clearProperty("uploadDir");
		}
	}

	/**
	 * Stores an incident's metadata and notes.
	 *
	 * @return its folder
	 */
	static String incident(String ts, String de, String app, String note) {
		StoreMan storeMan = StoreMan.getLocalDisk();
		String[] date = ts.split("T")[0].split("-");
		String dir = storeMan.computeStorageDir(new WhereWhenWho(OU, date[0], date[1], date[2], de, "yc", ts.split("T")[1]),
				Workflow.RCA, false, false).toString();
		storeMan.create(dir + StoreMan.META_DATA_FILE, List.of("hostName=" + de, "appName=" + app));
		storeMan.create(dir + StoreMan.NOTES_FILE, List.of(note));
		return dir;
	}

	static MockHttpServletResponse get(HttpServlet servlet, String... parameters) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
		for (int i = 0; i < parameters.length; i += 2) {
			request.setParameter(parameters[i], parameters[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	@Test
	void monthSummaryCSV() throws Exception {
		MockHttpServletResponse response = get(new ExportSummaryServlet(), "year", "2024", "month", "3");
		assertEquals("attachment; filename=yc_2024_3_summary.csv", response.getHeader("Content-Disposition"));
		String csv = response.getContentAsString();
		assertTrue(csv.startsWith("March'2024"), csv);
		assertTrue(csv.matches("(?s).*\nshop,1,http://[^/]+/yc-report\\.jsp\\?ou=acme&de=host1&app=yc&ts=2024-03-05T10-15-00; \n.*"), csv);
		assertTrue(csv.contains("billing,1,"), csv);
		assertTrue(get(new ExportSummaryServlet(), "year", "2024", "month", "4").getContentAsString().endsWith(ExportSummaryServlet.NO_DATA_CELL));
	}
}
