/*
 * Runs the GC servlet's analyze method on a generated G1 log and checks the JSON result against
 * figures the test works out from the same lines. Setup points the uploadDir system property at a
 * temp folder holding a threshold settings file, and the old value is restored afterwards. The
 * graph image files the analysis writes are checked on disk under that folder.
 */
package com.renvalor.diamondgc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renvalor.diamondgc.analyzer.GCAnalyzer;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.framework.api.AcceptType;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * GCAPIServlet.analyze as YCReceiverServlet calls it, on a child request asking for graphs.
 */
public class GCAPIServletTest {

	static File uploadDir;
	static String previousUploadDir;

	@BeforeAll
	static void settings() throws Exception {
		uploadDir = Files.createTempDirectory("gcapi").toFile();
		// setProperty returns the old value, or null when none was set, which tells restore
		// whether to clear the property or put the old value back.
		previousUploadDir = System.setProperty("uploadDir", uploadDir.getAbsolutePath());
		// a pause limit of 0.1 ms, which every pause passes
		Files.writeString(new File(uploadDir, "threshold-settings.json").toPath(),
				"{\"globalSetting\":{\"gcMaxPauseTime\":0.0001,\"gcThroughputPercentage\":1}}");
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
	 * A request with y=t and graphs=true stands in for the receiver's child request; with the JSON
	 * accept type the result is cast to String.
	 */
	static String analyze(List<String> lines) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("y", "t");
		request.setParameter("graphs", "true");
		return (String) new GCAPIServlet().analyze("gc.log", "gc.log", lines, request, null, null, AcceptType.JSON,
				"ycrashReceiver", false);
	}

	@Test
	public void analysisAnswersThroughputAndPausesAndFlagsLongPauses() throws Exception {
		List<String> lines = GCLogs.make("G1", 400, 1);
		// what the log says: its pauses, and the span of its uptime stamps
		Pattern pause = Pattern.compile("GC\\(\\d+\\) Pause .* (\\d+\\.\\d+)ms$");
		// Matches a leading uptime stamp such as [12.345s].
		Pattern uptime = Pattern.compile("^\\[(\\d+\\.\\d+)s\\]");
		int pauses = 0;
		double pauseTime = 0, maxPause = 0, first = Double.MAX_VALUE, last = 0;
		for (String line : lines) {
			Matcher m = pause.matcher(line);
			if (m.find()) {
				pauses++;
				pauseTime += Double.parseDouble(m.group(1));
				maxPause = Math.max(maxPause, Double.parseDouble(m.group(1)));
			}
			m = uptime.matcher(line);
			if (m.find()) {
				// Seconds are turned into milliseconds to match the pause times.
				first = Math.min(first, Double.parseDouble(m.group(1)) * 1000);
				last = Math.max(last, Double.parseDouble(m.group(1)) * 1000);
			}
		}
		// The log must contain more than one pause for the checks below to mean anything.
		assertTrue(pauses > 1);

		GCEasyJSONResponse response = new Gson().fromJson(analyze(lines), GCEasyJSONResponse.class);
		assertEquals(GCParserType.UnifiedParser, response.getParserType());
		assertEquals(pauses, response.getGcStatistics().getTotalGCCount());
		assertEquals(1, response.getGcStatistics().getFullGCCount());
		// Throughput is 100 × (1 − total pause ÷ logged span); for example, 50 ms of pauses over a
		// 10000 ms span gives 99.5, within 0.01.
		assertEquals(100 * (1 - pauseTime / (last - first)), response.getGcKPI().getThroughputPercentage(), 0.01);
		assertEquals(pauseTime / pauses, response.getGcKPI().getAveragePauseTime(), 0.01);
		assertEquals(maxPause, response.getGcKPI().getMaxPauseTime(), 0.01);
		// Since every pause exceeds the limit, the only problem reported is the pause problem.
		assertEquals(1, response.getProblem().size());
		assertTrue(response.getProblem().get(0).startsWith(GCAnalyzer.PAUSE_PROBLEM));
		assertTrue(response.getHeapTuningTips().get(0).startsWith("System.gc() was called 1 time(s)"));
		assertTrue(response.getJvmHeapSize().getPeakOverallSize() > 0);
		// the allocation rate as M3MetricsReader reads it back: "<number> <unit>/sec"
		String[] rate = response.getGcStatistics().getAvgAllocationRate().split(" ");
		// The number must be positive, and valueOf throws if the unit is not a
		// BytesFormatter.Format name, which fails the test.
		assertTrue(Float.valueOf(rate[0]) > 0);
		assertEquals("sec", rate[1].split("/")[1]);
		BytesFormatter.Format.valueOf(rate[1].split("/")[0]);
		// the graphs lie in the graphs folder under the address's p
		for (String url : Arrays.asList(response.getGraphs().getHeapBeforeGC(), response.getGraphs().getHeapAfterGC(),
				response.getGraphs().getPauseDuration())) {
			// 15 is the length of "/graph-image?p="; the decoded value is a path relative to the
			// graphs folder, and each file it names must be non-empty.
			String p = URLDecoder.decode(url.substring(url.indexOf("/graph-image?p=") + 15), StandardCharsets.UTF_8);
			assertTrue(new File(uploadDir, "graphs/" + p).length() > 0);
		}
	}

	@Test
	public void textOfNoKnownFormatAnswersAnError() throws Exception {
		// A single unrecognised line gives the UNKNOWN_FORMAT fault, no KPI block and an isSuccess
		// that is not true.
		GCEasyJSONResponse response = new Gson().fromJson(analyze(Arrays.asList("no gc here")), GCEasyJSONResponse.class);
		assertEquals(GCAnalyzer.UNKNOWN_FORMAT, response.getFault().getDetails());
		assertNull(response.getGcKPI());
		assertFalse(Boolean.TRUE.equals(response.getIsSuccess()));
	}
}
