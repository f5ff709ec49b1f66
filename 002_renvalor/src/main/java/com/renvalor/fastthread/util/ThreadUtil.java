package com.renvalor.fastthread.util;

import com.renvalor.fastthread.analyzer.ExecutionStatisticsAnalyzer;
import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.parser.BaseFastThreadParser;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.parser.TopParserFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadUtil {

	private static final Logger s_logger = LogManager.getLogger(ThreadUtil.class);

	/**
	 * Session attributes the thread-dump report reads: List&lt;AnalysisResult&gt; (one per dump,
	 * dumpId n is index n-1), the MultiDumpAnalysisResult (several dumps only) and the share URL.
	 */
	public static final String ANALYSIS_RESULTS = "analysisResults";
	public static final String MULTI_DUMP_RESULT = "multiDumpAnalysisResult";
	public static final String SHARE_URL = "ftShareURL";

	public static final String TOP_PREFIX = "top - ";

	public static void clearSession(HttpSession session) {
		session.removeAttribute(ANALYSIS_RESULTS);
		session.removeAttribute(MULTI_DUMP_RESULT);
		session.removeAttribute(SHARE_URL);
	}

	/**
	 * True when a thread of the dump (or of any dump) came from a forced dump (jstack -F), whose
	 * lock and state data is incomplete.
	 */
	public static boolean isForcedDump(MultiDumpAnalysisResult multiDumpAnalysisResult, AnalysisResult result) {
		for (AnalysisResult aResult : results(multiDumpAnalysisResult, result)) {
			if (aResult.getThreadDump() == null) continue;
			for (FThread thread : aResult.getThreadDump().getThreads()) {
				if (thread.isForcedFormatted()) return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * False when a dump is missing, holds no thread, or no thread's state could be read.
	 */
	public static boolean isResultCorrect(MultiDumpAnalysisResult multiDumpAnalysisResult, AnalysisResult result) {
		List<AnalysisResult> results = results(multiDumpAnalysisResult, result);
		if (results.isEmpty()) return Boolean.FALSE;
		for (AnalysisResult aResult : results) {
			if (aResult.getThreadDump() == null || aResult.getThreadDump().getThreads().isEmpty()) return Boolean.FALSE;
			boolean stateKnown = Boolean.FALSE;
			for (FThread thread : aResult.getThreadDump().getThreads()) {
				stateKnown = stateKnown || thread.getState() != ThreadState.UNABLE_DETERMINE;
			}
			if (!stateKnown) return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	private static List<AnalysisResult> results(MultiDumpAnalysisResult multiDumpAnalysisResult, AnalysisResult result) {
		List<AnalysisResult> results = new ArrayList<AnalysisResult>();
		if (multiDumpAnalysisResult != null && multiDumpAnalysisResult.getAnalysisResults() != null) {
			results.addAll(multiDumpAnalysisResult.getAnalysisResults());
		}
		if (result != null) results.add(result);
		return results;
	}

	/**
	 * The method of the first frame, e.g. "java.lang.Thread.sleep"; "" for a thread without
	 * frames.
	 */
	public static String getCurrentMethodName(FThread thread) {
		List<String> frames = frames(thread);
		return frames.isEmpty() ? "" : ExecutionStatisticsAnalyzer.method(frames.get(0));
	}

	/**
	 * The first frame with its source line, HTML-escaped.
	 */
	public static String getUICurrentMethodName(FThread thread) {
		List<String> frames = frames(thread);
		return frames.isEmpty() ? "" : escapeHtml(frames.get(0));
	}

	/**
	 * The frame, HTML-escaped, in which the thread took the first lock it holds (the lock others
	 * can be stuck on); the current frame when it holds none.
	 */
	public static String getUIBlockingMethodName(FThread thread) {
		try {
			List<Lock> locks = thread.getExclusiveHeldLocks();
			if (locks != null && !locks.isEmpty() && thread.getStackTrace() != null) {
				String lastFrame = null;
				for (String line : thread.getStackTrace().getLines()) {
					if (line.startsWith("at ")) {
						lastFrame = line.substring(3);
					} else if (line.contains("<" + locks.get(0).getId() + ">") && lastFrame != null) {
						return escapeHtml(lastFrame);
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to getUIBlockingMethodName - " + ExceptionUtil.getDetails(e));
		}
		return getUICurrentMethodName(thread);
	}

	private static List<String> frames(FThread thread) {
		return thread.getStackTrace() == null ? new ArrayList<String>() : thread.getStackTrace().getFrames();
	}

	public static String escapeHtml(String text) {
		if (text == null) return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Parses every dump in the files (a file may hold several, and top -H output after its
	 * dumps), gives the threads their top -H figures and analyses each dump; dumps are numbered
	 * from 1 in file order. A null content (a file that could not be read) is skipped. Empty when
	 * no thread is found.
	 */
	public static List<AnalysisResult> analyzeDumps(List<List<String>> contents, List<String> fileNames) {
		List<ThreadDump> dumps = new ArrayList<ThreadDump>();
		List<String> topLines = new ArrayList<String>();
		for (int i = 0; i < contents.size(); i++) {
			List<String> lines = contents.get(i);
			if (lines == null) continue;
			int topStart = topStart(lines);
			topLines.addAll(lines.subList(topStart, lines.size()));
			String fileName = i < fileNames.size() ? fileNames.get(i) : null;
			dumps.addAll(BaseFastThreadParser.parseDumps(lines.subList(0, topStart), fileName));
		}
		TopAnalysisResult topResult = parseTopH(topLines);
		ThreadDumpAnalysisOrchestrator.embedCPUMem(dumps, topResult);
		List<AnalysisResult> results = new ArrayList<AnalysisResult>();
		ThreadDumpAnalysisOrchestrator orchestrator = new ThreadDumpAnalysisOrchestrator();
		for (ThreadDump dump : dumps) {
			results.add(orchestrator.orchestrate(dump, results.size() + 1, topResult));
		}
		return results;
	}

	/**
	 * Index of the first line of top output appended to a dump ("top - 10:00:00 up ..."), or the
	 * number of lines when there is none.
	 */
	public static int topStart(List<String> lines) {
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i) != null && lines.get(i).startsWith(TOP_PREFIX)) return i;
		}
		return lines.size();
	}

	/**
	 * Reads the task rows of top -H snapshots (the receiver's top parser) into a task table keyed
	 * by thread id: one CPU and memory sample per snapshot, and their averages. Null when no row is
	 * found.
	 */
	public static TopAnalysisResult parseTopH(List<String> lines) {
		Map<Long, TaskTableRow> table = new LinkedHashMap<Long, TaskTableRow>();
		for (TopData topData : TopParserFactory.chooseParser(lines).parse(lines)) {
			for (TopTask task : topData.getTopTasks()) {
				TaskTableRow row = table.computeIfAbsent(task.getPid(), key -> new TaskTableRow());
				row.setProcessId(task.getPid());
				row.setCommand(task.getCommand());
				row.addCPUStat(new DataPoint<Float>(topData.getTimestampString(), task.getCpu()));
				row.addMemoryStat(new DataPoint<Float>(topData.getTimestampString(), task.getMem()));
			}
		}
		if (table.isEmpty()) return null;
		for (TaskTableRow row : table.values()) {
			row.setCpu(average(row.getCpuStats()));
			row.setMemory(average(row.getMemoryStats()));
		}
		TopAnalysisResult result = new TopAnalysisResult();
		result.setTable(table);
		return result;
	}

	private static float average(List<DataPoint<Float>> stats) {
		if (stats.isEmpty()) return 0;
		float sum = 0;
		for (DataPoint<Float> stat : stats) {
			sum += stat.getData();
		}
		return sum / stats.size();
	}
}
