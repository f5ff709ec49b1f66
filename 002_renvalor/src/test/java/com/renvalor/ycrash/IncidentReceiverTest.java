/*
 * Exercises the agent-facing servlets and the report pipeline against storage rooted in a JUnit
 * temporary folder and an API key registered for the class. Most tests share one full incident
 * that postIncident sends once: each artifact type goes through YCReceiverServlet under the same
 * timestamp and the device w5host. Those tests read back what was stored through StoreMan, load it
 * through the report-loader servlets, or rebuild the report with ReportBuilder. Other tests use
 * their own timestamps or devices, which keeps their storage folders apart. A stored file's path
 * is the folder that computeStorageDir gives for an incident request, with the file name appended.
 */
package com.renvalor.ycrash;

import static com.renvalor.ycrash.OSMetricParsersTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.GCLogs;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.LiveThreadDump;
import com.renvalor.fastthread.SmallDumps;
import com.renvalor.fastthread.api.FastThreadAPIServlet;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.CodecUtil;
import com.renvalor.ycrash.analyzer.AppLogAnalyzer;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.api.YCFinServlet;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.api.YCSearchAPIServlet;
import com.renvalor.ycrash.entity.DeviceRCA;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.applog.AppLog;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.orchestrator.DeviceReportAnalyzer;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.parser.TopParserFactory;
import com.renvalor.ycrash.report.NetworkHTMLBuilder;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.ReportLoaderFTServlet;
import com.renvalor.ycrash.ui.ReportLoaderGCServlet;
import com.renvalor.ycrash.ui.ReportLoaderServlet;
import com.renvalor.ycrash.ui.TagServlet;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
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
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * Agents' uploads as the receiver servlets take them: the API key check, each artifact of an
 * incident stored and analysed, a bundle replayed, the incident closed and found again, and the
 * report built from what was stored; then the rules these rest on.
 */
public class IncidentReceiverTest {

	/**
	 * Unique per run. The acme part before the @ shows up as ou=acme in every report URL below.
	 */
	public static final String KEY = "w5-key-" + System.nanoTime();
	public static final String API_KEY = "acme@" + KEY;
	/**
	 * The pid of this JVM, so the top and ps captures hold a row for it and the built report's top
	 * table can be keyed by it.
	 */
	private static final long PID = ProcessHandle.current().pid();
	/**
	 * The shape of the ts parameter: the date, a literal T, then the time with dashes, as in
	 * 10-15-00 for a quarter past ten.
	 */
	private static final SimpleDateFormat TS = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
	/**
	 * The bracketed timestamp form of dmesg lines, used to place kernel messages a set number of
	 * minutes before an incident.
	 */
	private static final SimpleDateFormat DMESG = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");

	@TempDir
	static Path uploadDir;
	private static String savedUploadDir;
	/**
	 * Stays null until postIncident has seen every upload answer true, so the tests sharing the
	 * incident post it only once.
	 */
	private static String incidentTs;

	@BeforeAll
	static void registerKey() {
		savedUploadDir = System.getProperty("uploadDir");
		// A trailing separator is added to the temporary path, and the earlier value is kept for
		// removeKey to restore.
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

	/**
	 * A null apiKey leaves the parameter out, which the API servlets answer with apiKey is
	 * missing.
	 */
	public static MockHttpServletRequest post(String apiKey, String body) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		if (apiKey != null) {
			request.setParameter("apiKey", apiKey);
		}
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		return request;
	}

	/**
	 * lines null gives an empty body and dt null leaves dt out. Such requests only name an
	 * incident, either to compute its storage folder or to close it.
	 */
	private static MockHttpServletRequest incident(String ts, String de, String dt, List<String> lines) {
		MockHttpServletRequest request = post(API_KEY, lines == null ? "" : String.join("\n", lines));
		request.setParameter("ts", ts);
		request.setParameter("de", de);
		if (dt != null) {
			request.setParameter("dt", dt);
		}
		return request;
	}

	/**
	 * Defaults the device to w5host, the device of the shared incident.
	 */
	private static String receive(String ts, String dt, List<String> lines) throws Exception {
		return receive(ts, "w5host", dt, lines);
	}

	/**
	 * Returns the servlet's body text: "true" when the artifact was taken, "false" for the
	 * malformed ts tried at the end of eachArtifactIsStoredAndDeviceFindingsRecorded.
	 */
	private static String receive(String ts, String de, String dt, List<String> lines) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCReceiverServlet().doProcess(incident(ts, de, dt, lines), response);
		return response.getContentAsString();
	}

	/**
	 * Uses the real command's output from OSMetricParsersTest.run, or the fixed text when run
	 * returns null.
	 */
	private static List<String> orText(List<String> output, String... text) {
		return output != null ? output : List.of(text);
	}

	/**
	 * Posts one incident of this machine (ts is now) once: every artifact type an agent sends.
	 */
	private static synchronized String postIncident() throws Exception {
		// synchronized together with the cached timestamp makes every test share one incident,
		// whatever order the tests run in.
		if (incidentTs != null) {
			return incidentTs;
		}
		Date now = new Date();
		// ts is now, so the dmesg line dated 300000 ms (five minutes) earlier falls before the
		// incident and gets reported.
		String ts = TS.format(now);
		// The tags sent with the metadata end up in the notes as agent,w5 and not in the stored
		// metadata.txt.
		assertEquals("true", receive(ts, "meta", List.of("hostName=w5host", "processId=" + PID, "appName=shop", "tags=agent,w5")));
		// Runs top in batch mode with full commands, 512 columns wide, taking three snapshots one
		// second apart. The fallback holds one snapshot with a row for PID.
		assertEquals("true", receive(ts, "top", orText(run("top", "-bc", "-w", "512", "-n", "3", "-d", "1"),
				"top - 10:15:02 up 1 day,  2 users,  load average: 0.52, 0.58, 0.59", "Tasks: 1 total,   1 running,   0 sleeping,   0 stopped,   0 zombie",
				"%Cpu(s): 50.0 us,  5.0 sy,  0.0 ni, 45.0 id,  0.0 wa,  0.0 hi,  0.0 si,  0.0 st",
				"MiB Mem :   1024.0 total,    512.0 free,    256.0 used,    256.0 buff/cache", "",
				"  PID USER      PR  NI    VIRT    RES    SHR S  %CPU  %MEM     TIME+ COMMAND",
				PID + " root      20   0 9573012  88132  21928 S  50.0   8.4   0:01.08 java -jar test.jar")));
		assertEquals("true", receive(ts, "ps", orText(run("ps", "-ef"), "UID        PID  PPID  C STIME TTY          TIME CMD",
				"root " + PID + " 1 50 06:36 ? 00:00:09 java -jar test.jar")));
		// Fixed text rather than a real df, so the 99% /data line always yields the disk finding
		// read back from device-rca.txt.
		assertEquals("true", receive(ts, "df", List.of("Filesystem      Size  Used Avail Use% Mounted on", "/dev/vda        252G   25G   77G  25% /",
				"/dev/vdb        10G    9.9G  100M  99% /data")));
		assertEquals("true", receive(ts, "vmstat", orText(run("vmstat", "1", "2"), " r  b   swpd   free   buff  cache   si   so    bi    bo   in   cs us sy id wa st",
				" 1  0      0 900000  1000 200000    0    0    5    9   50  100 40  5 55  0  0")));
		assertEquals("true", receive(ts, "ns", List.of("Proto Recv-Q Send-Q Local Address           Foreign Address         State",
				"tcp        0      0 10.0.0.2:41000          10.0.0.9:5432           ESTABLISHED")));
		// The unreachable host gives the ping finding.
		assertEquals("true", receive(ts, "ping", List.of("PING db.local (10.0.0.9) 56(84) bytes of data.",
				"From 10.0.0.2 icmp_seq=1 Destination Host Unreachable")));
		assertEquals("true", receive(ts, "dmesg", List.of("[" + DMESG.format(new Date(now.getTime() - 300000)) + "] Out of memory: Killed process 1234 (java)")));
		assertEquals("true", receive(ts, "kernel", orText(run("sysctl", "-a"), "vm.swappiness = 60")));
		assertEquals("true", receive(ts, "applog", List.of("2024-01-31 10:15:02 ERROR [main] c.e.Orders - order failed",
				"java.lang.IllegalStateException: no stock", "\tat c.e.Orders.place(Orders.java:12)")));
		assertEquals("true", receive(ts, "accessLog", List.of("10.0.0.1 - - [31/Jan/2024:10:15:02 +0000] \"GET /orders HTTP/1.1\" 500 12")));
		assertEquals("true", receive(ts, "agentlog", List.of("agent started")));
		assertEquals("true", receive(ts, "hdsub", List.of("GC.heap_info:")));
		// One live dump feeds both artifacts. toph is posted first, with thread w7-spinner at
		// 99.7% CPU, and the td analysis then carries that 99.7.
		List<String> dump = LiveThreadDump.dump();
		assertEquals("true", receive(ts, "toph", LiveThreadDump.topH(dump, "w7-spinner", "99.7")));
		assertEquals("true", receive(ts, "td", dump));
		// Made with a last argument of 2, which the GC report later shows as two full GCs.
		assertEquals("true", receive(ts, "gc", GCLogs.make("G1", 300, 2)));
		incidentTs = ts;
		return ts;
	}

	@Test
	public void apiKeyMustBeRegistered() throws Exception {
		// The same small thread dump serves for the missing key, the unknown key and the
		// registered key.
		String dump = String.join("\n", SmallDumps.lines(SmallDumps.thread("main", 1, "RUNNABLE", "at x.Main.main(Main.java:1)")));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new FastThreadAPIServlet().doProcess(post(null, dump), response);
		assertTrue(response.getContentAsString().contains("apiKey is missing"));

		response = new MockHttpServletResponse();
		new YCReceiverServlet().doProcess(post("acme@unknown-key", dump), response);
		assertTrue(response.getContentAsString().contains("Not Authorized to access the API"));

		response = new MockHttpServletResponse();
		new FastThreadAPIServlet().doProcess(post(API_KEY, dump), response);
		assertTrue(response.getContentAsString().contains("\"threadDumpReport\""), response.getContentAsString());

		// the GC API checks the key as the others do
		String gcLog = String.join("\n", GCLogs.make("G1", 100, 0));
		response = new MockHttpServletResponse();
		new GCAPIServlet().doProcess(post(null, gcLog), response);
		assertTrue(response.getContentAsString().contains("apiKey is missing"));
		response = new MockHttpServletResponse();
		new GCAPIServlet().doProcess(post(API_KEY, gcLog), response);
		assertTrue(response.getContentAsString().contains("\"throughputPercentage\""), response.getContentAsString());
	}

	/** The forward of an incident's report loader, as /yc-load-report-ft, -gc and -hd run it. */
	public static String load(ReportLoaderServlet loader, MockHttpSession session, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
		request.setSession(session);
		for (int i = 0; i < params.length; i += 2) {
			request.setParameter(params[i], params[i + 1]);
		}
		// The loader needs a ServletConfig before service runs; init gives it one backed by a mock
		// context.
		loader.init(new MockServletConfig(new MockServletContext()));
		MockHttpServletResponse response = new MockHttpServletResponse();
		loader.service(request, response);
		// The URL the servlet forwarded to, or null when it did not forward.
		return response.getForwardedUrl();
	}

	@Test
	public void incidentReportsOpenTheirStoredAnalyses() throws Exception {
		String ts = postIncident();
		// Every URL below carries app=yc, not the appName shop from the metadata.
		String incident = "ou=acme&de=w5host&app=yc&ts=" + ts;
		MockHttpSession session = new MockHttpSession();
		assertEquals("/ft-thread-report.jsp?" + incident, load(new ReportLoaderFTServlet(), session, "ou", "acme", "de", "w5host", "ts", ts));
		assertEquals("/diamondgc-report.jsp?" + incident, load(new ReportLoaderGCServlet(), session, "ou", "acme", "de", "w5host", "ts", ts));
		// The GC loader leaves its analysis in the session under GC_ANALYSIS, and the pause graph
		// is served through /graph-image.
		GCEasyJSONResponse gc = (GCEasyJSONResponse) session.getAttribute(ReportLoaderGCServlet.GC_ANALYSIS);
		assertTrue(gc.getGcStatistics().getFullGCCount() == 2 && gc.getGraphs().getPauseDuration().contains("/graph-image?p="));

		// This incident has only metadata, so each loader forwards to the no-data page naming the
		// dump type it lacks.
		String other = "2024-02-11T08-30-00";
		assertEquals("true", receive(other, "meta", List.of("hostName=w5host", "processId=1")));
		assertEquals("/yc-report-no-data.jsp?dumpType=gc&ou=acme&de=w5host&app=yc&ts=" + other,
				load(new ReportLoaderGCServlet(), session, "ou", "acme", "de", "w5host", "ts", other));
		assertEquals("/yc-report-no-data.jsp?dumpType=td&ou=acme&de=w5host&app=yc&ts=" + other,
				load(new ReportLoaderFTServlet(), session, "ou", "acme", "de", "w5host", "ts", other));
		// The storage folder comes from an incident request naming the same ts and device.
		String dir = StoreMan.getInstance(null).computeStorageDir(incident(other, "w5host", null, null), Workflow.RCA).toString();
		// A stored GC response with isSuccess false adds fault=t to the no-data URL.
		StoreMan.getInstance(null).create(dir + "gc-api-response.json", List.of("{\"isSuccess\":false,\"fault\":{\"details\":\"bad log\"}}"));
		assertEquals("/yc-report-no-data.jsp?dumpType=gc&fault=t&ou=acme&de=w5host&app=yc&ts=" + other,
				load(new ReportLoaderGCServlet(), session, "ou", "acme", "de", "w5host", "ts", other));

		MockHttpServletRequest outside = new MockHttpServletRequest();
		// p is the base64 of a path outside the storage folders, which the FT loader answers with
		// NO_DATA.
		outside.setParameter("p", CodecUtil.base64Encode(Files.write(Files.createTempFile("td", ".out"), LiveThreadDump.dump()).toString()));
		assertEquals(ResultType.NO_DATA, ReportLoaderFTServlet.loadFTAnalysisResultToSession(outside));
	}

	@Test
	public void threadDumpOfAProcessReadsThatProcessTopH() throws Exception {
		// Its own ts and device keep this incident apart from the shared one.
		String ts = "2024-03-01T09-00-00";
		List<String> dump = LiveThreadDump.dump();
		for (String[] artifact : new String[][] { { "toph", String.join("\n", LiveThreadDump.topH(dump, "w7-spinner", "99.7")) },
				{ "td", String.join("\n", dump) } }) {
			MockHttpServletRequest request = incident(ts, "w5pid", artifact[0], List.of(artifact[1]));
			// The pid parameter prefixes the stored names, giving 4242-td-api-response.json. toph
			// is sent before td so the thread analysis can read it.
			request.setParameter("pid", "4242");
			new YCReceiverServlet().doProcess(request, new MockHttpServletResponse());
		}
		String dir = StoreMan.getInstance(null).computeStorageDir(incident(ts, "w5pid", null, null), Workflow.RCA).toString();
		// The stored analysis carries the 99.7 from the toph sent for pid 4242.
		assertTrue(StoreMan.getInstance(null).read(dir + "4242-td-api-response.json").get(0).contains("99.7"));
	}

	@Test
	public void eachArtifactIsStoredAndDeviceFindingsRecorded() throws Exception {
		String ts = postIncident();
		StoreMan storeMan = StoreMan.getInstance(null);
		String dir = storeMan.computeStorageDir(incident(ts, "w5host", null, null), Workflow.RCA).toString();
		// Stored names do not always follow dt: ns becomes netstat.txt, accessLog becomes
		// accesslog.txt and toph becomes top-h.txt, while td and gc are kept as API responses.
		for (String file : List.of("top.txt", "ps.txt", "df.txt", "vmstat.txt", "netstat.txt", "ping.txt", "dmesg.txt", "kernel.txt", "applog.txt",
				"accesslog.txt", "agentlog.txt", "hdsub.txt", "top-h.txt", "td-api-response.json", "gc-api-response.json")) {
			assertTrue(storeMan.doesFileExist(dir + file), file);
		}
		// metadata.txt keeps no tags= line; the tags live only in the notes.
		assertFalse(storeMan.read(dir + "metadata.txt").stream().anyMatch(line -> line.startsWith("tags=")));
		assertTrue(storeMan.read(dir + "td-api-response.json").get(0).contains("99.7"));

		// Four lines of findings; the second is the df one and the third the ping one.
		List<String> rca = storeMan.read(dir + "device-rca.txt");
		assertEquals(4, rca.size());
		DeviceRCA df = new Gson().fromJson(rca.get(1), DeviceRCA.class);
		assertTrue(df.getDangerStatements().get(0).contains("/dev/vdb"));
		assertTrue(new Gson().fromJson(rca.get(2), DeviceRCA.class).getDangerStatements().get(0).contains("Destination Host Unreachable"));

		Notes notes = storeMan.readNotes(dir);
		assertEquals("agent,w5", notes.getTags());
		// Disk, ping and dmesg each count one error from the lines postIncident sent.
		assertEquals(Integer.valueOf(1), notes.getDiskError());
		assertEquals(Integer.valueOf(1), notes.getPingError());
		assertEquals(Integer.valueOf(1), notes.getDmsegError());
		// The OS is recorded as Linux from the captures.
		assertEquals(OSType.LINUX, notes.getOSType());
		assertNotNull(notes.getCPU());
		assertTrue(notes.getTdError() > 0);
		assertNotNull(notes.getGcError());

		// A ts with a space and a colon instead of the T-and-dash shape is refused.
		assertEquals("false", receive("2024-01-31 10:15", "df", List.of("Filesystem Size Used Avail Use% Mounted on")));
	}

	@Test
	public void bundleIsReplayedIntoOneIncident() throws Exception {
		// A zip with one top folder holding meta-info.txt, disk.out and ping.out, which are stored
		// as the incident's metadata, df.txt and ping.txt.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("yc-w5/"));
			for (String[] entry : new String[][] { { "meta-info.txt", "hostName=w5box\nprocessId=42\nappName=billing" },
					{ "disk.out", "Filesystem Size Used Avail Use% Mounted on\n/dev/vda 10G 1G 9G 10% /" },
					{ "ping.out", "PING google.com (142.250.1.1) 56(84) bytes of data.\n64 bytes from x: icmp_seq=1 ttl=117 time=12.3 ms" } }) {
				out.putNextEntry(new ZipEntry("yc-w5/" + entry[0]));
				out.write(entry[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
		request.setParameter("apiKey", API_KEY);
		request.setParameter("tags", "load-test");
		// The CSRF token must equal the session id.
		request.setParameter(BundleUploadServlet.YC_CSRF_TOKEN, request.getSession().getId());
		request.addPart(new MockPart(BundleUploadServlet.BUNDLE_FILE, "yc-w5.zip", zip.toByteArray()));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new BundleUploadServlet().doPost(request, response);

		JSONObject answer = new JSONObject(response.getContentAsString());
		assertTrue(answer.getBoolean("status"), answer.toString());
		String url = answer.getString("results");
		// The device in the URL is host, not the hostName w5box. The ts is cut out after the four
		// characters of &ts=.
		assertTrue(url.contains("yc-report.jsp?ou=acme&de=host&app=yc&ts="), url);
		MockHttpServletRequest stored = incident(url.substring(url.indexOf("&ts=") + 4), "host", null, null);
		StoreMan storeMan = StoreMan.getInstance(null);
		String dir = storeMan.computeStorageDir(stored, Workflow.RCA).toString();
		assertEquals("billing", storeMan.readMetaData(dir).getAppName());
		assertTrue(storeMan.doesFileExist(dir + "df.txt") && storeMan.doesFileExist(dir + "ping.txt"));
		// manual upload is put before the tags given, and the incident count IC is 1.
		assertEquals("manual upload,load-test", storeMan.readNotes(dir).getTags());
		assertEquals(Integer.valueOf(1), storeMan.readNotes(dir).getIC());
	}

	@Test
	public void finAnswersTheReportURLAndCountsTheIncidentOnce() throws Exception {
		String ts = "2024-02-10T08-30-00";
		assertEquals("true", receive(ts, "meta", List.of("hostName=w5host", "processId=1")));
		// fin is called twice, and both calls answer the same report URL.
		for (int i = 0; i < 2; i++) {
			MockHttpServletResponse response = new MockHttpServletResponse();
			new YCFinServlet().doProcess(incident(ts, "w5host", null, null), response);
			assertTrue(new JSONObject(response.getContentAsString()).getString("dashboardReportURL")
					.endsWith("/yc-report.jsp?ou=acme&de=w5host&app=yc&ts=2024-02-10T08-30-00"), response.getContentAsString());
		}
		StoreMan storeMan = StoreMan.getInstance(null);
		String dir = storeMan.computeStorageDir(incident(ts, "w5host", null, null), Workflow.RCA).toString();
		// Counting the IC= lines shows that the second fin added none.
		assertEquals(1, storeMan.read(dir + "notes.txt").stream().filter(line -> line.startsWith("IC=")).count());
	}

	@Test
	public void searchFindsTheIncidentByKeywordAndTimeRange() throws Exception {
		String ts = TS.format(new Date());
		assertEquals("true", receive(ts, "w5search", "meta", List.of("hostName=w5search", "processId=1", "appName=inventory")));
		// The first ten characters, yyyy-MM-dd, serve as both start and end, so the range takes in
		// the whole day; the keyword Inventory finds appName inventory.
		String day = ts.substring(0, 10);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCSearchAPIServlet().doProcess(post(API_KEY, "{\"search\":{\"startTimestamp\":\"" + day + "\",\"endTimestamp\":\"" + day
				+ "\",\"searchKeywords\":\"Inventory\"}}"), response);
		JSONObject answer = new JSONObject(response.getContentAsString());
		assertEquals(1, answer.getInt("totalIncidentsCount"), answer.toString());
		assertEquals("inventory", answer.getJSONArray("searchResults").getJSONObject(0).getString("appName"));

		response = new MockHttpServletResponse();
		new YCSearchAPIServlet().doProcess(post(API_KEY, "{\"search\":{\"startTimestamp\":\"2001-01-01\",\"endTimestamp\":\"2001-01-31\",\"searchKeywords\":\"inventory\"}}"), response);
		assertEquals("No Incidents Found!", new JSONObject(response.getContentAsString()).getString("searchResults"));

		response = new MockHttpServletResponse();
		// A start date in day/month/year form is refused.
		new YCSearchAPIServlet().doProcess(post(API_KEY, "{\"search\":{\"startTimestamp\":\"31/01/2024\",\"endTimestamp\":\"\",\"searchKeywords\":\"x\"}}"), response);
		assertTrue(response.getContentAsString().contains("Unsupported start date format"));
	}

	@Test
	public void searchWithoutATimeRangeRuns() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Without a start or end timestamp the search still runs, and it finds nothing for a
		// keyword that no incident holds.
		new YCSearchAPIServlet().doProcess(post(API_KEY, "{\"search\":{\"searchKeywords\":\"zzqxw\"}}"), response);
		assertEquals("No Incidents Found!", new JSONObject(response.getContentAsString()).getString("searchResults"));
	}

	@Test
	public void reportIsBuiltFromTheStoredFiles() throws Exception {
		MockHttpServletRequest request = incident(postIncident(), "w5host", null, null);
		// ReportBuilder.process reads back the files postIncident stored and runs each analysis on
		// them.
		YCrashResult result = ReportBuilder.process(request, new MockHttpServletResponse());

		assertTrue(result.getTopResult().getTable().containsKey(PID));
		// Two df data rows, from the three lines sent with the header left out.
		assertEquals(2, result.getDfDatas().size());
		assertTrue(result.getVmStatResult().getAverages().containsKey("us"));
		assertEquals(Integer.valueOf(1), result.getNetstatResult().getTcpStates().get("ESTABLISHED"));
		assertTrue(NetworkHTMLBuilder.isNetStatPresent(result));
		assertFalse(NetworkHTMLBuilder.isNetStatPresent(new YCrashResult()));
		assertEquals(1, result.getPing().getPingErrors().size());
		assertTrue(result.getAppLog().contains("java.lang.IllegalStateException: no stock"));
		assertNotNull(result.getGcResult());
		assertFalse(result.getThreadResult().getThreadDumpReports().isEmpty());
		// The dmesg line from five minutes before the incident is reported.
		assertTrue(result.getDmesg().contains("minutes before the data was captured"));
		assertEquals("shop", result.getMetaData().getAppName());
		// The app summary names the exception from the app log, and the RCA summary names the
		// nearly full /dev/vdb disk among its problems.
		assertTrue(result.getRcaReport().buildAppProblemSummary().toString().contains("IllegalStateException"));
		assertTrue(result.getRcaReport().buildRCAProblemSummary().stream().anyMatch(s -> s.contains("/dev/vdb")));
	}

	@Test
	public void kernelReportCarriesTheDmesgFindings() throws Exception {
		MockHttpServletRequest request = incident(postIncident(), "w5host", null, null);
		// The kernel analysis gives one problem through both DeviceReportAnalyzer and
		// ReportBuilder.
		assertEquals(1, DeviceReportAnalyzer.doKernelAnalysis(request, Workflow.RCA).getRcaReport().getProblemCounter());
		assertEquals(1, ReportBuilder.doKernelAnalysis(request, Workflow.RCA).getRcaReport().getProblemCounter());
	}

	@Test
	public void topFindingsNameTheProcessAsM3ReadsIt() {
		// Three snapshots. 4321 runs at 95% CPU in each; 4322 spikes to 99% in the second only but
		// holds 90% memory. Free memory is 20 of 1000 MB, and system CPU is 25%.
		List<String> top = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			top.addAll(List.of("top - 10:15:0" + i + " up 1 day,  1 user,  load average: 4.00, 4.00, 4.00",
					"%Cpu(s): 70.0 us, 25.0 sy,  0.0 ni,  5.0 id,  0.0 wa,  0.0 hi,  0.0 si,  0.0 st",
					"MiB Mem :   1000.0 total,     20.0 free,    970.0 used,     10.0 buff/cache",
					"  PID USER      PR  NI    VIRT    RES    SHR S  %CPU  %MEM     TIME+ COMMAND",
					"4321 app       20   0 9573012  88132  21928 R  95.0  10.0   1:01.08 java -jar hot.jar",
					"4322 app       20   0 9573012  88132  21928 S  " + (i == 1 ? "99.0" : "1.0") + "  90.0   0:01.08 java -jar spiky.jar"));
		}
		ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
		MockHttpServletRequest request = incident("2024-01-31T10-15-05", "w5host", null, null);
		TopAnalysisResult result = TopAnalyzer.analyze(TopParserFactory.chooseParser(top).parse(top), null, rcaReport, request);

		List<String> dangers = rcaReport.buildRCAProblemSummary();
		String cpuItem = dangers.stream().filter(s -> s.startsWith("High CPU")).findFirst().get();
		// PROCESS_ID_LEN moves past the Process Id: label, and the pid runs up to the next <.
		int index = cpuItem.lastIndexOf("Process Id:") + RCAReportItemFactoryYC.PROCESS_ID_LEN;
		assertEquals("4321", cpuItem.substring(index, cpuItem.indexOf("<", index)));
		// Only 4321 gets a High CPU item; the one-snapshot spike of 4322 does not.
		assertEquals(1, dangers.stream().filter(s -> s.startsWith("High CPU")).count());
		assertTrue(dangers.stream().anyMatch(s -> s.startsWith("High Memory") && s.contains("Process Id:4322<")));
		assertTrue(dangers.stream().anyMatch(s -> s.startsWith("Memory is almost exhausted")));
		assertTrue(rcaReport.buildRCAWarningSummary().stream().anyMatch(s -> s.startsWith("High system CPU time")));
		// The table is keyed by pid as a long. 4321 keeps the 95 CPU value of its rows, and its
		// first item's description speaks of CPU.
		TaskTableRow hot = result.getTable().get(4321L);
		assertEquals(95f, hot.getCpu());
		assertTrue(rcaReport.getProblemDescription(hot.getRCAReportItems().get(0)).getDescription().contains("CPU"));
	}

	@Test
	public void dmesgLinesInTheHalfHourBeforeTheIncidentAreFlaggedOnce() {
		// The lines from 10 and 20 minutes before the incident are reported, the one from 40
		// minutes before is not, and the line without a timestamp is skipped. The two reports
		// count as one problem.
		Date incident = new Date();
		MockHttpServletRequest request = incident(TS.format(incident), "w5host", null, null);
		List<String> lines = List.of("[" + DMESG.format(new Date(incident.getTime() - 10 * 60000)) + "] eth0: link down",
				"[" + DMESG.format(new Date(incident.getTime() - 20 * 60000)) + "] eth0: link up",
				"[" + DMESG.format(new Date(incident.getTime() - 40 * 60000)) + "] usb 1-1: new device", "no timestamp here");
		YCrashResult result = DeviceReportAnalyzer.analyzeDmesg(lines, request);
		// Splitting on the phrase and subtracting one counts its occurrences: two phrases give
		// three parts.
		assertEquals(2, result.getDmesg().split("minutes before the data was captured").length - 1);
		assertTrue(result.getDmesg().contains("Kernel reported this issue 10 minutes before"));
		assertEquals(1, result.getRcaReport().getProblemCounter());
	}

	@Test
	public void appLogErrorsAndExceptions() {
		ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
		// Eight lines: ERROR and SEVERE make 2 errors, IOException and OutOfMemoryError make 2
		// exceptions, and 6 lines are kept. An input with only INFO keeps none, and a null request
		// is accepted.
		AppLog appLog = AppLogAnalyzer.analyze(List.of("INFO started", "2024-01-31 10:15:02 ERROR [main] c.e.Job - failed",
				"java.io.IOException: disk", "\tat c.e.Job.run(Job.java:3)", "Caused by: java.lang.OutOfMemoryError: Java heap space",
				"\t... 3 more", "WARN slow", "SEVERE: again"), rcaReport, incident("2024-01-31T10-15-05", "w5host", null, null));
		assertEquals(2, appLog.getErrorCount());
		assertEquals(Integer.valueOf(1), appLog.getExceptions().get("java.lang.OutOfMemoryError"));
		assertEquals(6, appLog.getLines().size());
		assertTrue(rcaReport.buildAppProblemSummary().toString().contains("2 error(s) and 2 exception(s)"));
		assertEquals(0, AppLogAnalyzer.analyze(List.of("INFO fine"), new ProblemPrinter(true), null).getLines().size());
	}

	@Test
	public void tagsAreMergedForUploadsAndReplacedFromTheReportPage() throws Exception {
		String ts = "2024-02-11T09-00-00";
		assertEquals("true", receive(ts, "meta", List.of("hostName=w5host", "processId=1", "tags=agent")));
		MockHttpServletRequest request = incident(ts, "w5host", null, null);
		// A tag containing markup is refused with not valid.
		request.setParameter(TagServlet.TAGS, "agent,<b>x</b>");
		// As for the bundle upload, the CSRF token is the session id.
		request.setParameter("yc-csrf-token", request.getSession().getId());
		MockHttpServletResponse response = new MockHttpServletResponse();
		new TagServlet().doPost(request, response);
		assertTrue(response.getContentAsString().contains("not valid"));

		request.setParameter(TagServlet.TAGS, "slow, agent");
		// With IS_UPLOADS_CALL the new tags merge with the stored agent: slow, agent gives
		// agent,slow, trimmed and without the duplicate.
		request.setParameter(TagServlet.IS_UPLOADS_CALL, "true");
		new TagServlet().doPost(request, new MockHttpServletResponse());
		StoreMan storeMan = StoreMan.getInstance(null);
		String dir = storeMan.computeStorageDir(request, Workflow.RCA).toString();
		assertEquals("agent,slow", storeMan.readNotes(dir).getTags());

		request.removeParameter(TagServlet.IS_UPLOADS_CALL);
		// Without the flag, the tags replace what was stored.
		request.setParameter(TagServlet.TAGS, "fixed");
		new TagServlet().doPost(request, new MockHttpServletResponse());
		assertEquals("fixed", storeMan.readNotes(dir).getTags());
		// buildHTMLTags escapes the & and drops the empty entry after the trailing comma.
		assertEquals("<li class=\"tag\">a&amp;b</li><li class=\"tag\">c</li>", TagServlet.buildHTMLTags("a&b, c,", false));
	}
}
