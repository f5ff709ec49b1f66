/*
 * Builds the thread-dump API response. Each analysed dump gets one ThreadDumpReport: file name,
 * timestamp, thread count, per-state counts, problems and, when top -H figures are present, the
 * busiest threads. Cross-dump problems are added when a MultiDumpAnalysisResult is given.
 * mapProblemPrinter turns a ProblemPrinter's findings into Problem entries for both the per-dump
 * and the cross-dump lists. The finished FastThreadJSONResponse is serialised once at the end, as
 * JSON or, for the XML accept type, as XML converted from that JSON.
 */
package com.renvalor.fastthread.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadCPU;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.api.pojo.ThreadsState;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ProblemCountDescriptionType;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.fastthread.reporter.PatternsHTMLBuilder;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.api.pojo.ProblemLevel;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.json.XML;

/**
 * Turns analysed dumps into the API response (FastThreadJSONResponse as JSON, or XML).
 */
public class ThreadDumpAPIResponseBuilder {

	/**
	 * Caps cpuConsumingThreads in each report; with 25 threads carrying CPU figures, only the 10
	 * with the highest average CPU are listed.
	 */
	public static final int MAX_CPU_THREADS = 10;
	/**
	 * Name of the single root element that wraps the converted JSON when XML is asked for.
	 */
	public static final String XML_ROOT_ELEMENT = "threadDumpResponse";

	/**
	 * The per-dump problems come from each result's PatternsHTMLBuilder when the web flow built
	 * one, else from the rules run here. The top -H figures are already on the threads
	 * (CPUMemoryDecorator), so topHAnalysisResult is not read again.
	 */
	public static Object buildResponse(MultiDumpAnalysisResult multiDumpAnalysisResult, List<AnalysisResult> results,
			String shareURL, AcceptType acceptType, HttpServletRequest request, TopAnalysisResult topHAnalysisResult) {
		FastThreadJSONResponse response = new FastThreadJSONResponse();
		response.setIsSuccess(Boolean.TRUE);
		response.setGraphURL(shareURL);
		response.setWebReport(shareURL);
		List<ThreadDumpReport> reports = new ArrayList<ThreadDumpReport>();
		// Reports keep the order of results, one per result.
		for (AnalysisResult result : results) {
			reports.add(buildReport(result));
		}
		response.setThreadDumpReport(reports);
		// Without several dumps, the top-level problem list stays null, and Gson leaves null
		// fields out of its output by default.
		if (multiDumpAnalysisResult != null) {
			ProblemPrinter problemPrinter = new ProblemPrinter(Boolean.TRUE);
			// toMultiReport fills the fresh printer with the comparison findings, so it has to run
			// before mapProblemPrinter reads the printer's maps.
			FastThreadHTMLReporter.toMultiReport(multiDumpAnalysisResult, problemPrinter);
			response.setProblem(mapProblemPrinter(problemPrinter, ProblemCountDescriptionType.API_DESCRIPTION));
		}
		if (acceptType == AcceptType.XML) {
			// XML goes through an intermediate JSON string made by a default Gson, which
			// org.json's XML.toString then wraps in the root element.
			return XML.toString(new JSONObject(new Gson().toJson(response)), XML_ROOT_ELEMENT);
		}
		return new GsonBuilder().disableHtmlEscaping().create().toJson(response);
	}

	private static ThreadDumpReport buildReport(AnalysisResult result) {
		ThreadDumpReport report = new ThreadDumpReport();
		report.setFileName(result.getOriginalFileName());
		// A result without a parsed dump still yields a report, but it carries only the file name.
		if (result.getThreadDump() == null) return report;
		report.setTimestamp(result.getThreadDump().getTimestamp());
		report.setThreadCount(result.getThreadDump().getThreads().size());
		List<ThreadsState> states = new ArrayList<ThreadsState>();
		// Missing state groups give an empty list rather than null, so threadStates is still
		// written out.
		if (result.getThreadStates() != null) {
			for (SameTypeThreads state : result.getThreadStates()) {
				states.add(new ThreadsState(state.getType(), state.getThreads().size()));
			}
		}
		report.setThreadStates(states);
		// Reuses the builder from the web flow when there is one; otherwise runs the pattern rules
		// now with a new printer, so each report reads problems from its own printer.
		PatternsHTMLBuilder patterns = result.getHtmlContent() != null ? result.getHtmlContent()
				: new PatternsHTMLBuilder(result, new ProblemPrinter(Boolean.TRUE)).build();
		report.setProblem(mapProblemPrinter(patterns.getProblemPrinter(), ProblemCountDescriptionType.API_DESCRIPTION));
		if (result.getThreadDump().isTopStatsPresent()) {
			List<FThread> threads = new ArrayList<FThread>();
			for (FThread thread : result.getThreadDump().getThreads()) {
				// Threads without a top -H CPU figure take no part in the ranking.
				if (thread.getAvgCPU() != null) threads.add(thread);
			}
			// Descending by average CPU, because b is compared before a.
			threads.sort((a, b) -> Float.compare(b.getAvgCPU(), a.getAvgCPU()));
			List<ThreadCPU> cpuThreads = new ArrayList<ThreadCPU>();
			// The min bound keeps subList in range when fewer than ten threads qualify; e.g. 4
			// threads gives subList(0, 4).
			for (FThread thread : threads.subList(0, Math.min(MAX_CPU_THREADS, threads.size()))) {
				// The state is sent as text, and a thread with no average memory is reported as 0.
				cpuThreads.add(new ThreadCPU(thread.getName(), thread.getNativeId(), String.valueOf(thread.getState()),
						thread.getAvgCPU(), thread.getAvgMemory() != null ? thread.getAvgMemory() : 0, thread.getCurrentMethodName()));
			}
			report.setCpuConsumingThreads(cpuThreads);
		}
		return report;
	}

	/**
	 * The app-scope findings of the printer as API problems, in the order they were found: DANGER
	 * as SEVERE, the rest as WARNING. The text is the yCrash header or the API description, as
	 * dataType asks, else the header description. Null for a null printer.
	 */
	public static List<Problem> mapProblemPrinter(ProblemPrinter problemPrinter, ProblemCountDescriptionType dataType) {
		if (problemPrinter == null) return null;
		List<ProblemCountDescription> descriptions = new ArrayList<ProblemCountDescription>();
		// Collects the lists from both the problem map and the warning map; the map keys play no
		// part.
		for (Map<?, List<ProblemCountDescription>> map : List.of(problemPrinter.getProblemCountMap(), problemPrinter.getWarningCountMap())) {
			for (List<ProblemCountDescription> list : map.values()) {
				descriptions.addAll(list);
			}
		}
		// Sorting by counter puts findings from both maps back in numbering order, e.g. counters
		// 3, 1, 2 come out as 1, 2, 3.
		descriptions.sort((a, b) -> a.getCounter() - b.getCounter());
		List<Problem> problems = new ArrayList<Problem>();
		for (ProblemCountDescription description : descriptions) {
			String text = dataType == ProblemCountDescriptionType.YC_HEADER ? description.getYCHeaderDescription() : description.getApiDescription();
			if (text == null) text = description.getHeaderDescription();
			ProblemLevel level = description.getSeverity() == com.renvalor.framework.entity.Severity.DANGER ? ProblemLevel.SEVERE : ProblemLevel.WARNING;
			problems.add(new Problem(level, text));
		}
		return problems;
	}
}
