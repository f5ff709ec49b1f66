/*
 * Posts three artifacts of two incidents through YCReceiverServlet once, before all tests, into a
 * temp uploadDir under a per-run API key. It then queries the calendar, timeline, recent-search,
 * CSV export and RCA servlets and checks their HTML, JSON and CSV answers. All tests see the same
 * stored data. The May incident added by one test leaves the others unaffected only because they
 * query March, April or month 13. The public static helpers set up key, directory and posts the
 * same way for IncidentDeleteTest.
 */
package com.renvalor.ycrash.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.ycrash.api.YCReceiverServlet;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The dashboard over two incidents an agent posted through the receiver in March 2024: shop on
 * host1 (tagged checkout, its /data disk full) on the 5th, billing on host2 on the 6th.
 */
public class DashboardServletsTest {

	/**
	 * Public so IncidentDeleteTest can register and remove the same key. The nanoTime suffix
	 * differs per run, so the DELETE by key touches only this run's row.
	 */
	public static final String KEY = "w6-key-" + System.nanoTime();
	/**
	 * TS1 falls on March 5 and TS2 on March 6. Both appear in the expected report URLs and
	 * calendar days.
	 */
	static final String TS1 = "2024-03-05T10-15-00";
	static final String TS2 = "2024-03-06T22-40-30";

	@TempDir
	static Path uploadDir;
	private static String savedUploadDir;

	@BeforeAll
	static void postIncidents() throws Exception {
		// Returns the old setting, which restore() puts back.
		savedUploadDir = useUploadDir(uploadDir);
		registerKey(true);
		// Meta lines are key=value. The checkout tag is what the keyword searches below match.
		receive(TS1, "host1", "meta", "hostName=host1", "appName=shop", "tags=checkout");
		// df output in which /data is 97% full and / only 25%. RCA reports exactly one device
		// issue, /dev/vdb.
		receive(TS1, "host1", "df", "Filesystem      Size  Used Avail Use% Mounted on", "/dev/vda        252G   25G   77G  25% /",
				"/dev/vdb        100G   97G    3G  97% /data");
		// The second incident carries no tags, so tag searches must skip it.
		receive(TS2, "host2", "meta", "hostName=host2", "appName=billing");
	}

	@AfterAll
	static void restore() throws Exception {
		registerKey(false);
		useUploadDir(savedUploadDir == null ? null : Path.of(savedUploadDir));
	}

	/**
	 * Registers (or removes) the agents' API key KEY of OU acme.
	 */
	public static void registerKey(boolean register) throws Exception {
		// Inserts the row and returns early. Otherwise it deletes every api_access row holding
		// KEY.
		if (register) {
			new APIAccessDAO().insert(424243, KEY, 1000, 60, "127.0.0.1");
			return;
		}
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement("DELETE FROM api_access WHERE api_key = ?")) {
			statement.setString(1, KEY);
			statement.execute();
		}
	}

	/**
	 * @return the uploadDir setting before
	 */
	public static String useUploadDir(Path dir) {
		// The caller keeps this value and passes it back later (as a Path, or null) to restore the
		// setting.
		String saved = System.getProperty("uploadDir");
		if (dir != null) {
			// A slash is appended to the directory. A null dir clears the property instead.
			System.setProperty("uploadDir", dir + "/");
		} else {
			System.clearProperty("uploadDir");
		}
		return saved;
	}

	/**
	 * Posts one artifact of an incident of OU acme to /yc-receiver, as an agent does.
	 */
	public static void receive(String ts, String de, String dt, String... lines) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-receiver");
		// The OU comes before the '@', and the dashboards show it as ou= in report URLs.
		request.setParameter("apiKey", "acme@" + KEY);
		request.setParameter("ts", ts);
		request.setParameter("de", de);
		request.setParameter("dt", dt);
		// The lines are joined with newlines into the request body.
		request.setContent(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCReceiverServlet().doProcess(request, response);
		// The receiver answers the plain text "true" once the artifact is stored.
		assertEquals("true", response.getContentAsString());
	}

	/**
	 * Takes a caller-built request so the caller can read its session afterwards, as the RCA test
	 * does. Parameters come as name/value pairs.
	 */
	static MockHttpServletResponse get(HttpServlet servlet, MockHttpServletRequest request, String... parameters) throws Exception {
		for (int i = 0; i < parameters.length; i += 2) {
			request.setParameter(parameters[i], parameters[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	static MockHttpServletResponse get(HttpServlet servlet, String... parameters) throws Exception {
		return get(servlet, new MockHttpServletRequest("GET", "/"), parameters);
	}

	public static JSONObject json(HttpServlet servlet, String... parameters) throws Exception {
		return new JSONObject(get(servlet, parameters).getContentAsString());
	}

	@Test
	void calendarListsTheMonthsIncidentsOnTheirDays() throws Exception {
		// The calendar for March 2024 marks the 5th and 6th with the event class and leaves the
		// 7th plain.
		JSONObject month = json(new DashboardCalendarServlet(), "page", "calendar", "dataType", "calendar", "year", "2024", "month", "3");
		assertEquals(2, month.getInt("totalIncidents"));
		String calendar = month.getString("calendar");
		assertTrue(calendar.contains("<td class=\"event \" onclick=\"buildTimeline(2024,3,5,'calendar', this);\">"), calendar);
		assertTrue(calendar.contains("<td class=\"event \" onclick=\"buildTimeline(2024,3,6,'calendar', this);\">"), calendar);
		assertTrue(calendar.contains("<td class=\"\" onclick=\"buildTimeline(2024,3,7,'calendar', this);\">"), calendar);
		assertEquals(DashboardCalendarServlet.UNLIMITED_LICENSE, month.getString("analysisMessage"));

		// The searchString checkout matches only the shop incident's tag.
		assertEquals(1, json(new DashboardCalendarServlet(), "page", "calendar", "dataType", "calendar", "year", "2024", "month", "3",
				"searchString", "checkout").getInt("totalIncidents"));
		// April has no incidents, so no cell carries the event class.
		JSONObject empty = json(new DashboardCalendarServlet(), "page", "calendar", "dataType", "calendar", "year", "2024", "month", "4");
		assertEquals(0, empty.getInt("totalIncidents"));
		assertFalse(empty.getString("calendar").contains("event"));
	}

	@Test
	void timelineListsADaysIncidents() throws Exception {
		// The timeline of March 5 lists the shop incident on host1 with its report link and leaves
		// out the billing incident of the 6th.
		JSONObject day = json(new CalendarTimelineBuilderServlet(), "page", "calendar", "year", "2024", "month", "3", "date", "5");
		assertEquals(5, day.getInt("day"));
		String events = day.getString("events");
		assertTrue(events.contains("yc-report.jsp?ou=acme&de=host1&app=yc&ts=" + TS1) && events.contains(">shop") && events.contains("host1"), events);
		assertFalse(events.contains("billing"));
		// A day without incidents answers with the servlet's NO_INCIDENTS_LI markup.
		assertEquals(CalendarTimelineBuilderServlet.NO_INCIDENTS_LI,
				json(new CalendarTimelineBuilderServlet(), "page", "calendar", "year", "2024", "month", "3", "date", "7").getString("events"));
	}

	@Test
	void recentSearchByDateRangeAndKeyword() throws Exception {
		JSONObject march = json(new RecentIncidentsSearchServlet(), "startDate", "2024-03-01", "endDate", "2024-03-31");
		// The range covers the whole month, so both incidents count. appJSArray carries one entry
		// per app with its count, such as "shop,1,".
		assertEquals(2, march.getInt("totalIncidentsCount"));
		assertTrue(march.getString("incidentPanels").contains("host2") && march.getString("incidentPanels").contains("checkout"));
		assertTrue(march.getString("appJSArray").contains("shop,1,"), march.toString());

		// The appName parameter also matches tags: "checkout" is a tag, not an app name, and still
		// finds the shop incident.
		JSONObject tagged = json(new RecentIncidentsSearchServlet(), "startDate", "2024-03-01", "endDate", "2024-03-31", "appName", "checkout");
		assertEquals(1, tagged.getInt("totalIncidentsCount"));
		assertTrue(tagged.getString("incidentPanels").contains("host1"));
		// Starting on the 6th excludes the shop incident of the 5th.
		JSONObject sixth = json(new RecentIncidentsSearchServlet(), "startDate", "2024-03-06", "endDate", "2024-03-31");
		assertEquals(1, sixth.getInt("totalIncidentsCount"));
		assertTrue(sixth.getString("incidentPanels").contains("billing"));
		// An appName of "<script>" answers with status "false", here without any endDate.
		assertEquals("false", json(new RecentIncidentsSearchServlet(), "startDate", "2024-03-01", "appName", "<script>").getString("status"));
	}

	@Test
	void summariesDownloadAsCSV() throws Exception {
		MockHttpServletResponse month = get(new ExportSummaryServlet(), "year", "2024", "month", "3");
		// The month in the file name is not zero-padded: March gives yc_2024_3_summary.csv.
		assertEquals("attachment; filename=yc_2024_3_summary.csv", month.getHeader("Content-Disposition"));
		String csv = month.getContentAsString();
		assertTrue(csv.startsWith("March'2024"), csv);
		// (?s) lets .* span lines. The expected row is app, count, then the absolute report URL
		// followed by "; ".
		assertTrue(csv.matches("(?s).*\nshop,1,http://[^/]+/yc-report\\.jsp\\?ou=acme&de=host1&app=yc&ts=" + TS1 + "; \n.*"), csv);
		assertTrue(csv.contains("\nbilling,1,"), csv);
		// A month without incidents ends with the NO_DATA_CELL text.
		assertTrue(get(new ExportSummaryServlet(), "year", "2024", "month", "4").getContentAsString().endsWith(ExportSummaryServlet.NO_DATA_CELL));

		MockHttpServletResponse recent = get(new RecentIncidentsExportSummaryServlet(), "startDate", "2024-03-06", "endDate", "2024-03-31");
		// The recent export's file name starts with the requested start date.
		assertTrue(recent.getHeader("Content-Disposition").startsWith("attachment; filename=yc_2024-03-06"), recent.getHeader("Content-Disposition"));
		String rows = recent.getContentAsString();
		assertTrue(rows.contains("\nbilling,1,http://") && !rows.contains("shop"), rows);
	}

	@Test
	void rcaAnswersAnIncidentsAppAndDeviceIssues() throws Exception {
		// The incident is addressed by ou, de, app and ts, the same parameters as in its report
		// URL.
		JSONObject rca = json(new RCABuilderServlet(), "ou", "acme", "de", "host1", "app", "yc", "ts", TS1);
		assertEquals("shop", rca.getString("appname"));
		assertEquals(1, rca.getInt("deviceIssuesCount"));
		assertTrue(rca.getString("deviceIssues").contains("/dev/vdb"), rca.getString("deviceIssues"));
		assertTrue(rca.getString("appIssues").contains(RCAHTMLBuilder.NO_APP_ISSUES));
		assertTrue(rca.getString("tags").contains("checkout"));

		// Kept so its session can be read after the call. The ts parameter names no stored
		// incident.
		MockHttpServletRequest unknown = new MockHttpServletRequest("GET", "/rca-builder");
		// For an unknown incident the servlet answers with the error page name and leaves an error
		// in the session that mentions deletion.
		assertEquals("yc-error.jsp", get(new RCABuilderServlet(), unknown, "ou", "acme", "de", "host1", "app", "yc", "ts", "2024-03-05T11-00-00")
				.getContentAsString());
		assertTrue(((String) unknown.getSession().getAttribute("error")).contains("deleted"));
	}

	@Test
	void calendarAndTimelineAnswerWithoutPageOrDataType() throws Exception {
		// Without page and dataType the calendar renders showURL links instead. With page alone
		// the count is still 2, and the timeline without page answers with empty events.
		assertTrue(json(new DashboardCalendarServlet(), "year", "2024", "month", "3").getString("calendar").contains("showURL(event, '5', '')"));
		assertEquals(2, json(new DashboardCalendarServlet(), "page", "calendar", "year", "2024", "month", "3").getInt("totalIncidents"));
		assertEquals("", json(new CalendarTimelineBuilderServlet(), "year", "2024", "month", "3", "date", "5").getString("events"));
	}

	@Test
	void failuresAnswerWithAnError() throws Exception {
		// Month 13 gives 400 from the export and 500 from the calendar.
		assertEquals(400, get(new ExportSummaryServlet(), "year", "2024", "month", "13").getStatus());
		assertEquals(500, get(new DashboardCalendarServlet(), "page", "calendar", "dataType", "calendar", "year", "2024", "month", "13").getStatus());
	}

	/** An incident of May 2024 whose meta names the app R&D and no host. */
	@Test
	void namesShowAsTextAndTheHostDefaultsToTheDevice() throws Exception {
		// Its meta has no hostName line, so host3 must come from the de parameter.
		receive("2024-05-07T09-00-00", "host3", "meta", "appName=R&D");
		assertTrue(json(new DashboardCalendarServlet(), "page", "calendar", "dataType", "calendar", "year", "2024", "month", "5").getString("calendar")
				.contains(">R&amp;D<"));
		String events = json(new CalendarTimelineBuilderServlet(), "page", "calendar", "year", "2024", "month", "5", "date", "7").getString("events");
		assertTrue(events.contains(">R&amp;D<") && events.contains("<p class=\"hostName\">host3</p>"), events);
		assertEquals("host3", json(new RCABuilderServlet(), "ou", "acme", "de", "host3", "app", "yc", "ts", "2024-05-07T09-00-00").getString("devicename"));
	}
}
