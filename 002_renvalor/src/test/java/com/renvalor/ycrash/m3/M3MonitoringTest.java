/*
 * Drives the M3 flow with mock requests. Packets of jstat GC output, thread dumps and top output
 * for two pids are posted to M3ReceiverServlet. M3FinServlet is then asked which capture actions
 * to take, and M3ActionsServlet and M3DashboardAppServlet are queried for what was stored. All
 * tests share one temporary upload directory, set as the uploadDir system property, and one
 * api_access row for KEY, both set up before all tests and undone after. The smaller tests call
 * static helpers of M3MetricsReader, M3LandingPageHTMLBuilder and M3FinServlet directly, without
 * posting anything.
 */
package com.renvalor.ycrash.m3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.fastthread.SmallDumps;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.ycrash.api.m3.M3FinServlet;
import com.renvalor.ycrash.api.m3.M3MetricsReader;
import com.renvalor.ycrash.api.m3.M3ReceiverServlet;
import com.renvalor.ycrash.entity.m3.M3ActionReasons;
import com.renvalor.ycrash.report.M3LandingPageHTMLBuilder;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.M3ActionsServlet;
import com.renvalor.ycrash.ui.M3DashboardAppServlet;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * M3 packets of two processes posted to the M3 receiver, answered by /m3-fin with capture
 * actions, and read back by the M3 dashboard servlets.
 */
public class M3MonitoringTest {

	/**
	 * The nanoTime suffix gives each run a different key, so the DELETE by key in tearDown removes
	 * only the row this run inserted.
	 */
	static final String KEY = "w11-key-" + System.nanoTime();
	/**
	 * Same layout as the ts parameter. The time part uses dashes and starts at index 11, which
	 * packet() relies on when it builds the top clock.
	 */
	static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss");
	/**
	 * Column header of jstat GC output with a leading Timestamp column. Each data row below gives
	 * its values in this order.
	 */
	static final String JSTAT = "Timestamp S0C S1C S0U S1U EC EU OC OU MC MU CCSC CCSU YGC YGCT FGC FGCT GCT";
	/**
	 * Both series start from this sample at 10.0 s: 10 young GCs taking 0.100 s, no full GC, and
	 * 0.100 s of GC time in all.
	 */
	static final String JSTAT_FIRST = "10.0 0.0 4096.0 0.0 1024.0 32768.0 16384.0 65536.0 10240.0 512.0 256.0 128.0 3.3 10 0.100 0 0.000 0.100";
	// 16.2 s of GC in 30 s, in 3 pauses: pauses above the 5 s limit and low throughput
	static final String JSTAT_SICK = JSTAT + "\n" + JSTAT_FIRST + "\n40.0 0.0 4096.0 0.0 2048.0 32768.0 8192.0 65536.0 20480.0 512.0 256.0 128.0 3.3 12 0.300 1 16.000 16.300";
	/**
	 * 10 s after the first sample there is one more young GC of 0.010 s (GCT 0.100 to 0.110), so
	 * there is no long pause and only 0.01 s of GC in 10 s.
	 */
	static final String JSTAT_HEALTHY = JSTAT + "\n" + JSTAT_FIRST + "\n20.0 0.0 4096.0 0.0 2048.0 32768.0 8192.0 65536.0 10240.0 512.0 256.0 128.0 3.3 11 0.110 0 0.000 0.110";

	/**
	 * Static, so JUnit creates one directory for the whole class and setUp can read it before any
	 * test runs.
	 */
	@TempDir
	static Path uploadDir;
	private static String savedUploadDir;

	@BeforeAll
	static void setUp() {
		// Kept so tearDown can put back the setting that was there before, or clear it if there
		// was none.
		savedUploadDir = System.getProperty("uploadDir");
		// Per StoreManTest, the storage root follows this property, so everything these tests post
		// lands under the temp directory.
		System.setProperty("uploadDir", uploadDir.toString() + "/");
		// Inserts the api_access row for KEY that the receiver and fin requests authenticate with.
		// tearDown deletes it again by key.
		new APIAccessDAO().insert(424243, KEY, 1000, 60, "127.0.0.1");
	}

	@AfterAll
	static void tearDown() throws Exception {
		// try-with-resources closes both the statement and the connection, even if the DELETE
		// throws.
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement("DELETE FROM api_access WHERE api_key = ?")) {
			statement.setString(1, KEY);
			statement.execute();
		}
		// Restores the previous property, or clears it if it was unset, so test classes that run
		// later are not pointed at a deleted temp dir.
		if (savedUploadDir != null) {
			System.setProperty("uploadDir", savedUploadDir);
		} else {
			System.clearProperty("uploadDir");
		}
	}

	/**
	 * Extra parameters come as name/value pairs. For example, request("h", "t", "dt", "gc") adds
	 * dt=gc. An odd count throws ArrayIndexOutOfBoundsException on the last name.
	 */
	static MockHttpServletRequest request(String de, String ts, String... params) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		request.setParameter("apiKey", KEY);
		request.setParameter("de", de);
		request.setParameter("ts", ts);
		for (int i = 0; i < params.length; i += 2) {
			request.setParameter(params[i], params[i + 1]);
		}
		return request;
	}

	static void receive(String de, String ts, String dt, String pid, String body) throws Exception {
		// A null pid sends no pid parameter. packet() does this for top output, because one top
		// listing covers every process.
		MockHttpServletRequest request = pid != null ? request(de, ts, "dt", dt, "pid", pid) : request(de, ts, "dt", dt);
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new M3ReceiverServlet().doProcess(request, response);
		// The receiver answers the plain text "true" on success. dt is the assertion message, so a
		// failure names the artifact that was refused.
		assertEquals("true", response.getContentAsString(), dt);
	}

	/**
	 * Builds the header block of top output stamped with the given clock time, followed by one
	 * line per process row.
	 */
	static String top(String time, String... rows) {
		StringBuilder top = new StringBuilder("top - " + time + " up 5 days,  3:02,  1 user,  load average: 0.52, 0.58, 0.59\n"
				+ "Tasks: 2 total,   1 running,   1 sleeping,   0 stopped,   0 zombie\n"
				+ "%Cpu(s): 40.0 us,  3.0 sy,  0.0 ni, 57.0 id,  0.0 wa,  0.0 hi,  0.0 si,  0.0 st\n"
				+ "KiB Mem :  8048000 total,  4024000 free,  2012000 used,  2012000 buff/cache\n"
				+ "KiB Swap:        0 total,        0 free,        0 used.  6000000 avail Mem\n\n"
				+ "  PID USER      PR  NI    VIRT    RES    SHR S  %CPU %MEM     TIME+ COMMAND\n");
		for (String row : rows) {
			top.append(row).append('\n');
		}
		return top.toString();
	}

	/**
	 * The %CPU column carries the given value, and the command ends in "java -jar" plus the given
	 * jar. The tests pair pid 1111 with shop.jar and pid 2222 with billing.jar.
	 */
	static String row(String pid, String cpu, String command) {
		return " " + pid + " app       20   0 2100000 512000  12000 S  " + cpu + " 10.0  10:01.50 java -jar " + command;
	}

	/**
	 * pids and m3apptoken are dash-joined lists in matching order, such as "1111-2222" with
	 * "shop-billing". The answer is parsed into its actions and tags arrays.
	 */
	static JSONObject fin(String de, String ts, String pids, String appTokens) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new M3FinServlet().doProcess(request(de, ts, "pids", pids, "m3apptoken", appTokens), response);
		return new JSONObject(response.getContentAsString());
	}

	/**
	 * Goes through service(), so the servlet's own GET dispatch runs. An answer that isn't JSON
	 * fails the test with a JSONException.
	 */
	static JSONObject get(javax.servlet.http.HttpServlet servlet, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
		for (int i = 0; i < params.length; i += 2) {
			request.setParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return new JSONObject(response.getContentAsString());
	}

	/**
	 * One monitoring round: a jstat series for each pid (1111 sick, 2222 healthy), the same thread
	 * dump for each, and one top listing for both.
	 */
	static void packet(String de, String ts) throws Exception {
		String dump = String.join("\n", SmallDumps.lines(SmallDumps.thread("main", 1, "RUNNABLE", "at x.Main.main(Main.java:1)")));
		receive(de, ts, "gc", "1111", JSTAT_SICK);
		receive(de, ts, "gc", "2222", JSTAT_HEALTHY);
		receive(de, ts, "td", "1111", dump);
		receive(de, ts, "td", "2222", dump);
		// substring(11) takes HH-mm-ss from yyyy-MM-dd'T'HH-mm-ss, and the dashes become colons.
		// For example, "...T10-00-30" gives a top clock of 10:00:30. Pid 1111 runs at 30% CPU and
		// pid 2222 at 1%.
		receive(de, ts, "top", null, top(ts.substring(11).replace('-', ':'), row("1111", "30.0", "shop.jar"), row("2222", "1.0", "billing.jar")));
	}

	@Test
	public void finAsksForACaptureOfTheSickProcessOnceAndTheDashboardsShowIt() throws Exception {
		LocalDateTime now = LocalDateTime.now().withNano(0);
		String ts1 = now.format(TS);
		packet("m3host", ts1);
		JSONObject answer = fin("m3host", ts1, "1111-2222", "shop-billing");
		// Only pid 1111, whose series has the 16 s full GC, is captured. The healthy pid 2222 gets
		// no action.
		assertEquals("[\"capture 1111\"]", answer.getJSONArray("actions").toString());
		assertEquals(M3ActionReasons.GC.getReason(), answer.getJSONArray("tags").getString(0));

		// the same problem a moment later: the action was taken recently
		String ts2 = now.plusSeconds(1).format(TS);
		packet("m3host", ts2);
		// The second round carries the same sick data, but fin answers with no action at all.
		assertEquals(0, fin("m3host", ts2, "1111-2222", "shop-billing").getJSONArray("actions").length());

		// The ts parameter of the actions servlet is a range written as start, "to", end. Here it
		// spans an hour either side of now, so both rounds fall inside.
		String window = now.minusHours(1).format(TS) + "to" + now.plusHours(1).format(TS);
		// The JVM is named as device, dash, pid.
		JSONObject actions = get(new M3ActionsServlet(), "JVM", "m3host-1111", "app", "shop", "ts", window);
		assertTrue(actions.getBoolean("isProblemsDetected"));
		// Only one action is recorded, because the second fin call took none.
		assertEquals(1, actions.getInt("actions"));
		assertTrue(actions.getJSONArray("results").getJSONObject(0).getString("content").contains(M3ActionReasons.GC.getReason()));
		// Counts points by splitting on "{y:". n points give n+1 pieces, so "a{y:1}{y:2}" splits
		// into 3 pieces, which is 2 points. The throughput series must hold exactly two.
		assertEquals(2, actions.getString("throughputJSON").split("\\{y:").length - 1, actions.getString("throughputJSON"));
		// The CPU point comes from pid 1111's 30.0 in the top rows.
		assertTrue(actions.getString("cpuJSON").contains("{y:30"), actions.getString("cpuJSON"));
		assertTrue(actions.getString("tdJSON").contains("RUNNABLE"), actions.getString("tdJSON"));
		JSONObject healthy = get(new M3ActionsServlet(), "JVM", "m3host-2222", "app", "billing", "ts", window);
		// The healthy pid 2222 of app billing shows no problem.
		assertEquals(Boolean.FALSE, healthy.getBoolean("isProblemsDetected"));

		String start = now.minusHours(1).format(TS), end = now.plusHours(1).format(TS);
		// With sections=true the answer carries filepathsByJVM and metricsTable. page and limit
		// select the first 10 entries.
		JSONObject sections = get(new M3DashboardAppServlet(), "startDate", start, "endDate", end, "app", "shop", "sections", "true",
				"page", "1", "limit", "10", "showLoader", "true");
		JSONObject jvms = sections.getJSONObject("filepathsByJVM");
		// Only the JVM of app shop is listed. Pid 2222 belongs to billing.
		assertEquals(1, jvms.length(), jvms.toString());
		JSONArray files = jvms.getJSONArray("m3host-1111");
		assertEquals(3, files.length(), files.toString());
		assertTrue(sections.getString("metricsTable").contains("m3host-1111"));
		// Hands the listed paths back as JSON array text, the way the page asks for one JVM's
		// table row.
		JSONObject row = get(new M3DashboardAppServlet(), "startDate", start, "endDate", end, "JVM", "m3host-1111", "filePaths", files.toString());
		assertTrue(row.getString("tableRow").contains("ThroughPut1111"), row.getString("tableRow"));
		// the GC metrics are read whatever order the storage lists the files in
		List<String> tdFirst = files.toList().stream().map(Object::toString)
				.sorted(Comparator.comparing((String f) -> !f.contains("-m3-thread-dump.txt"))).collect(Collectors.toList());
		// The comparator key is !contains("-m3-thread-dump.txt"). Since false sorts before true,
		// thread-dump files come first. buildMetrics must still find GC metrics in this order.
		assertFalse(M3MetricsReader.buildMetrics(StoreMan.getInstance(null), Map.of("m3host-1111", tdFirst), "m3host-1111", 1, 1)
				.get("m3host-1111").getGcMetrics().isEmpty());
	}

	@Test
	public void failuresAnswerWithAnError() throws Exception {
		// A JVM without a pid and a window with no data give status false with the servlet's MSG
		// text.
		JSONObject actions = get(new M3ActionsServlet(), "JVM", "m3host", "app", "shop", "ts", "2024-01-05T10-00-00to2024-01-05T11-00-00");
		assertEquals(Boolean.FALSE, actions.getBoolean("status"));
		assertEquals(M3ActionsServlet.MSG, actions.getString("message"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A request with no parameters at all gets status 500 rather than a JSON answer.
		new M3DashboardAppServlet().service(new MockHttpServletRequest("GET", "/"), response);
		assertEquals(500, response.getStatus());
	}

	/** Object-creation chart points carry the stored rate rounded, as the other series do. */
	@Test
	public void creationRatePointsAreRounded() {
		// "1.54 gb/sec" becomes y:1.54. TRUE is passed, as in the other creation-rate test.
		assertTrue(M3MetricsReader.buildJSON(List.of("2024-01-05T10-00-00=1.54 gb/sec"), Boolean.TRUE).startsWith("{y:1.54,"));
	}

	/**
	 * The landing page averages only the JVMs that report a throughput, and its pagination draws
	 * one link per page and no next link on the last.
	 */
	@Test
	public void landingPageAveragesAndPages() {
		// 98 and 96 average to 97.0. The TP:null entry is left out, not counted as zero; counting
		// it would give 64.67.
		assertEquals(List.of("2024-01-05T10-00-00=97.0"), M3LandingPageHTMLBuilder.avgThroughPutApp(List.of(List.of("2024-01-05T10-00-00=TP:98"),
				List.of("2024-01-05T10-00-00=TP:null"), List.of("2024-01-05T10-00-00=TP:96"))));
		String pagination = M3LandingPageHTMLBuilder.buildPagination(20, 10, 2).toString();
		// Counts loadTable( links by splitting: the pieces minus one. These arguments must yield
		// two links and no loadNextPage link.
		assertEquals(2, pagination.split("loadTable\\(").length - 1);
		assertFalse(pagination.contains("loadNextPage"));
	}

	/**
	 * A CPU capture needs every sample of the last interval (at least 120 s, 4 samples) at or
	 * above the threshold (80%).
	 */
	@Test
	public void cpuCaptureNeedsTheWholeLastIntervalAboveTheThreshold() throws Exception {
		// Four samples 30 s apart. Pid 3333 stays at 90%, and pid 4444 drops to 50% at 10:01:00.
		String[] times = { "10-00-00", "10-00-30", "10-01-00", "10-01-30" };
		String[] otherCPU = { "95.0", "95.0", "50.0", "95.0" };
		JSONObject answer = null;
		for (int i = 0; i < times.length; i++) {
			String ts = "2024-01-05T" + times[i];
			receive("cpuhost", ts, "top", null, top(times[i].replace('-', ':'), row("3333", "90.0", "shop.jar"), row("4444", otherCPU[i], "billing.jar")));
			answer = fin("cpuhost", ts, "3333-4444", "shop-billing");
			// The first three fin calls take no action. The fourth captures 3333, whose four
			// samples are all at least 80. Pid 4444 is never captured, because its 50% sample is
			// below the threshold.
			assertEquals(i < 3 ? "[]" : "[\"capture 3333\"]", answer.getJSONArray("actions").toString(), ts);
		}
		// After the fourth call the tags name only the CPU reason, not GC, because no jstat data
		// was posted for these pids.
		assertEquals("[\"" + M3ActionReasons.CPU_UTILIZATION.getReason() + "\"]", answer.getJSONArray("tags").toString());
	}

	/** The creation-rate chart is drawn when its series starts with a sample that has no rate. */
	@Test
	public void creationRateSeriesMayStartWithoutARate() {
		// The null-rate sample at 09:59:30 adds no point, so the series still begins at 1.54.
		assertTrue(M3MetricsReader.buildJSON(List.of("2024-01-05T09-59-30=null", "2024-01-05T10-00-00=1.54 gb/sec"), Boolean.TRUE)
				.startsWith("{y:1.54,"));
	}

	/** Only captures of the listed processes are kept, not one of a process whose pid holds a listed pid. */
	@Test
	public void finKeepsCapturesOfTheListedProcessesOnly() {
		// "capture 1111" contains "11" as a substring, but only whole listed pids count. From
		// "11-2222" only the capture of 2222 survives.
		assertEquals(Set.of("capture 2222"), M3FinServlet.filterActions(request("m3host", "2024-01-05T10-00-00", "pids", "11-2222"),
				new TreeSet<>(Set.of("capture 1111", "capture 2222"))));
	}
}
