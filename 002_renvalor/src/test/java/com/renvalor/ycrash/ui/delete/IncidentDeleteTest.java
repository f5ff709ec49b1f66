/*
 * Checks deleting incidents by hand through ManualDeleteIncidentsServlet and by retention through
 * AutoDeleteIncidentsServlet, its daily AutoDeleteIncidentsTask and DeleteIncidentMan. Incidents
 * are posted with DashboardServletsTest's helpers and dated relative to the current day, so the
 * retention checks hold whenever the tests run. Key and temp uploadDir are set up and restored the
 * same way as in DashboardServletsTest. Two tests start a JDK HttpServer that plays a registered
 * server, and port() pushes a request through LCFilter so the filter records the port the task
 * will contact. The retention of 30 set by some tests stays stored for the tests that follow.
 */
package com.renvalor.ycrash.ui.delete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.orchestrator.delete.AutoDeleteIncidentsTask;
import com.renvalor.ycrash.orchestrator.delete.DeleteIncidentMan;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.DashboardServletsTest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Manual and automatic deletion of incidents posted through the receiver, and the daily
 * auto-delete task.
 */
class IncidentDeleteTest {

	@TempDir
	static Path uploadDir;
	private static String savedUploadDir;

	@BeforeAll
	static void useUploadDir() throws Exception {
		// The old uploadDir is kept so restore() can put it back.
		savedUploadDir = DashboardServletsTest.useUploadDir(uploadDir);
		DashboardServletsTest.registerKey(true);
	}

	@AfterAll
	static void restore() throws Exception {
		DashboardServletsTest.registerKey(false);
		DashboardServletsTest.useUploadDir(savedUploadDir == null ? null : Path.of(savedUploadDir));
	}

	/**
	 * Posts an incident of that many days ago.
	 *
	 * @return its folder
	 */
	static String incident(int daysAgo, String de) throws Exception {
		// A timestamp daysAgo days before now, in the receiver's ts format.
		String ts = LocalDateTime.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss"));
		DashboardServletsTest.receive(ts, de, "meta", "hostName=" + de, "appName=" + de);
		// "yyyy-MM-dd" and "HH-mm-ss" are split apart. For example, 2024-03-05T10-20-30 gives date
		// 2024, 03, 05 and time 10-20-30 for WhereWhenWho.
		String[] dateTime = ts.split("T");
		String[] date = dateTime[0].split("-");
		StoreMan storeMan = StoreMan.getLocalDisk();
		// With flags false and false this is the incident folder itself. It ends in a separator,
		// which the manual test strips off.
		return storeMan.computeStorageDir(new WhereWhenWho("acme", date[0], date[1], date[2], de, "yc", dateTime[1]), Workflow.RCA, false, false)
				.toString();
	}

	@Test
	void manualDeleteRemovesTheChosenIncidents() throws Exception {
		String dir = incident(3, "manual");
		// The incident's day as yyyy-MM-dd, used as both start and end of the table range.
		String day = LocalDateTime.now().minusDays(3).toLocalDate().toString();
		String table = DashboardServletsTest.json(new ManualDeleteIncidentsServlet(), "operation", "createTable", "startDate", day, "endDate", day)
				.getString("incidentTable");
		String path = dir.substring(0, dir.length() - 1);
		// Each incident row holds a checkbox whose value is its folder path without the trailing
		// separator.
		assertTrue(table.contains("<input type=\"checkbox\" value=\"" + path + "\""), table);

		JSONObject deleted = DashboardServletsTest.json(new ManualDeleteIncidentsServlet(), "operation", "delete", "selectedDir", path);
		assertEquals("Incidents Deleted Successfully", deleted.getString("result"));
		assertFalse(StoreMan.getLocalDisk().doesFileExist(dir));

		// The folder under uploadDir/other is outside the incident tree. The delete reports
		// failure and a.txt stays.
		Path other = Files.writeString(Files.createDirectories(uploadDir.resolve("other")).resolve("a.txt"), "a");
		deleted = DashboardServletsTest.json(new ManualDeleteIncidentsServlet(), "operation", "delete", "selectedDir", other.getParent().toString());
		assertEquals("Failed to delete incidents", deleted.getString("result"));
		assertTrue(Files.exists(other));
	}

	@Test
	void manualDeleteTableShowsNamesAsText() throws Exception {
		LocalDateTime when = LocalDateTime.now().minusDays(4);
		DashboardServletsTest.receive(when.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss")), "rnd", "meta", "hostName=rnd", "appName=R&D");
		String day = when.toLocalDate().toString();
		String table = DashboardServletsTest.json(new ManualDeleteIncidentsServlet(), "operation", "createTable", "startDate", day, "endDate", day)
				.getString("incidentTable");
		// The app name R&D must appear escaped inside the table cell.
		assertTrue(table.contains("<p>R&amp;D</p>"), table);
	}

	@Test
	void autoDeleteAnswersWhenTheRetentionIsNotANumber() throws Exception {
		// A retention that isn't a number gives the failure message instead of an exception.
		assertEquals("Failed to configure delete frequency",
				DashboardServletsTest.json(new AutoDeleteIncidentsServlet(), "incidentRetentionPeriodInDays", "thirty").getString("result"));
	}

	@Test
	void autoDeleteStoresTheRetentionAndDeletesOlderDays() throws Exception {
		// Incidents 400 and 5 days old against a 30-day retention: only the older one is removed.
		String old = incident(400, "old");
		String recent = incident(5, "recent");
		JSONObject answer = DashboardServletsTest.json(new AutoDeleteIncidentsServlet(), "incidentRetentionPeriodInDays", "30");
		assertEquals("All the reports which are more than 1 month old will be deleted", answer.getString("result"));
		StoreMan storeMan = StoreMan.getLocalDisk();
		assertFalse(storeMan.doesFileExist(old));
		assertTrue(storeMan.doesFileExist(recent));
		// The stored retention reads back as the text "30".
		assertEquals("30", AutoDeleteIncidentsServlet.getDeleteFrequency(), "the daily task reads the stored retention");
	}

	@Test
	void theDailyTaskStartsWithTheWebApplicationAndDeletesOlderDays() throws Exception {
		// stands in for this server: the task runs on the first registered server that answers
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLocalHost(), 0), 0);
		// Answers every path with 200 and no body (length -1).
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// Keeps the part after the last dash of the noted host-port, so "host-8080" gives "8080"
		// for restoring later.
		String savedPort = LCFilter.getHostPort().replaceAll(".*-", "");
		try {
			// Points the noted port at the local HttpServer, so the task finds a server that
			// answers.
			port(server.getAddress().getPort());
			DashboardServletsTest.json(new AutoDeleteIncidentsServlet(), "incidentRetentionPeriodInDays", "30");
			String old = incident(200, "daily");
			// java.util.Timer threads are named Timer-N by default. init() must add exactly one.
			long timers = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
			new AutoDeleteIncidentsServlet().init();
			assertEquals(timers + 1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count());
			// Runs the task directly with the http scheme instead of waiting for the timer.
			new AutoDeleteIncidentsTask("http").run();
			assertFalse(StoreMan.getLocalDisk().doesFileExist(old));
		} finally {
			// Restores the original port and stops the server even when an assertion fails.
			port(Integer.parseInt(savedPort));
			server.stop(0);
		}
	}

	@Test
	void everyRegisteredServerIsAskedToDeleteItsFilesThoughOneIsDown() throws Exception {
		int downPort;
		// Takes a free port and closes the socket at once, so nothing listens there and that
		// server counts as down.
		try (ServerSocket socket = new ServerSocket(0)) {
			downPort = socket.getLocalPort();
		}
		// A copy-on-write list, because the handler adds from the server's thread while the test
		// reads.
		List<String> asked = new CopyOnWriteArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			// Registers the down server first, then the live one, both in ip-port form.
			DeleteIncidentMan.preseveServerIP("127.0.0.1-" + downPort, new MockHttpServletRequest());
			DeleteIncidentMan.preseveServerIP("127.0.0.1-" + server.getAddress().getPort(), new MockHttpServletRequest());
			// Reports false because one server failed, yet the live server after it still received
			// a /delete request.
			assertFalse(DeleteIncidentMan.deleteLocalFilesFromAllServers("2024-01-01", "2024-01-02", "http"));
			assertTrue(asked.stream().anyMatch(path -> path.endsWith("/delete")), asked.toString());
		} finally {
			server.stop(0);
		}
	}

	/** Lets a request on that port pass LCFilter, which notes the port of this server. */
	static void port(int port) throws Exception {
		// Sets the local port on the request and runs LCFilter with an empty MockFilterChain.
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setLocalPort(port);
		new LCFilter().doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
	}
}
