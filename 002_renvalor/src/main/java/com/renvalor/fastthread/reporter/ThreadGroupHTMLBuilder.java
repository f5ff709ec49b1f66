/*
 * Turns the thread groups of one or more analysed thread dumps into HTML table rows, CanvasJS
 * chart scripts and chart data fragments for the report pages. Single-dump builders walk a
 * result's groups in list order, skip groups with one thread or fewer, and use a running row
 * counter both to cap output and to pick colors from THREAD_GROUP_COLORS, so the table, pie slices
 * and legends line up by position. Multi-dump builders take the group names and order from the
 * first dump, look each name up in every dump, and emit one cell, data point or series per dump.
 * Every text value is escaped for HTML or JavaScript before it is inserted.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadGroupSummary;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadGroupHTMLBuilder {
	/**
	 * Used as both the state value and the parameter name in the detail link, giving
	 * "state=threadGroup&threadGroup=N".
	 */
	public static final String THREAD_GROUP = "threadGroup";
	private static final Logger s_logger = LogManager.getLogger(ThreadGroupHTMLBuilder.class);
	/**
	 * The loop returns once the counter exceeds this, so up to 11 rows (counters 0 through 10) are
	 * written.
	 */
	public static final int MAX_ROWS = 10;
    /**
     * Same "greater than" check as MAX_ROWS, so up to 7 chart entries (counters 0 through 6) are
     * written.
     */
    public static final int MAX_GRAPH_ROWS = 6;
    /**
     * Link color for the per-dump column headers in the multi-dump table.
     */
    public static final String MAIN_COLOR = "#E28E41";
	public static boolean threadGroupExist(final AnalysisResult aResult) {
		try {
			List<SameTypeThreads> threadGroupss = aResult.getThreadGroups();
			// True only when there are at least two groups and the first group's percentage of the
			// summed group total is non-zero; an empty, null or one-element list gives false.
			if (threadGroupss == null || threadGroupss.size() == 0) {
				return Boolean.FALSE;
			} else if (threadGroupss.size() < 2) {
				return Boolean.FALSE;
			}
			
			int total = FastThreadHTMLReporter.getTotalThreadsCount(threadGroupss);
			float percentage = FastThreadHTMLReporter.getPercentageFloat(threadGroupss.get(0).getThreads().size(), total);
			if (percentage == 0) {
				return Boolean.FALSE;
			}
			
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to compute threadGrupExist:" + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
	
	public static StringBuilder toThreadGroupContent(final AnalysisResult aResult, Integer dumpId, ProblemPrinter pc, HttpServletRequest request) {
		try {
			List<SameTypeThreads> threadGroupss = aResult.getThreadGroups();
			if (threadGroupss == null || threadGroupss.size() == 0) {
				return new StringBuilder();
			}
			int counter = 0;
			// The denominator is every thread in the dump, not the group total, so the percentage
			// here can differ from the one used by the chart builders.
			double totalThreadCount = aResult.getThreadDump().getThreads().size();
			StringBuilder builder = new StringBuilder();
			for (SameTypeThreads threadGroup : threadGroupss) {
				double totalThreadPoolCount = threadGroup.getThreads().size();
				// Worked before the size check; with a zero-thread dump the double division yields
				// NaN or Infinity rather than throwing.
				double percentageOfThreadPool = ((totalThreadPoolCount/totalThreadCount) * 100);
				// Groups of one thread are skipped without advancing counter, so counter is the
				// displayed row position: for group sizes [5, 1, 3] the third group gets row 1,
				// link threadGroup=1 and the second color.
				if (threadGroup.getThreads().size() <= 1) {
					continue;
				}
				if (counter > MAX_ROWS) {
					return builder;
				}
				// The tag is left open after "<u" so the class, tooltip and title attributes
				// appended below complete it.
				String anchorTag = "<a href=\"same-state-threads.jsp?state=" + THREAD_GROUP + "&" + THREAD_GROUP + "=" + counter + "&dumpId=" + dumpId + ReportURL.ycParam(request) + "\" target=\"_blank\"><u";
				String threadGroupName = TextUtil.escapeJSON(threadGroup.getType());
				// Names longer than 50 become the first 48 characters plus "..", 50 in total.
				if (threadGroupName.length() > 50) {
					threadGroupName = threadGroupName.substring(0, 48) + "..";
				}
				// HTML escaping comes after truncation so an entity such as &amp; is never cut in
				// half.
				threadGroupName = escapeHtml(threadGroupName);
				// Empty string unless the group breaches a thread-pool threshold, in which case
				// the problem text is appended next to the thread count.
				String warning = findBreaches(totalThreadCount, threadGroup, totalThreadPoolCount, percentageOfThreadPool, pc, anchorTag);
				builder.append("<tr class=\"item\">")
						.append("<td style=\"height: 38px;  vertical-align: middle;\" align=\"center\">")
						.append("<svg height=\"10\" width=\"10\"><circle cx=\"4\" cy=\"5\" r=\"4\" fill=\"" + THREAD_GROUP_COLORS[counter] + "\"/></svg>&nbsp;</td>")
						.append("<td style=\"vertical-align: middle;\" class=\"wrap\">")
						.append(anchorTag)
						.append(" class = \"text-ellipse\" data-toggle = \"tooltip\" data-placement = \"bottom\" title = \"" + threadGroupName + "\">")
						.append(threadGroupName)
						.append("</u></a>")
						.append("</td>")
						.append("<td style=\"height: 38px;  vertical-align: middle; word-wrap: break-word; white-space: pre-wrap;\" align='center'><b>")
						.append(threadGroup.getThreads().size())
						.append("</b> threads")
						.append(warning)
						.append("</td>")
						.append("<td style=\"height: 38px;  vertical-align: middle;\" align='center'>")
						.append(buildThreadStatesGraph(dumpId, counter, threadGroup))
						.append("</td>")
						.append("</tr>");
				counter++;
			}
			return builder;
		} catch (Exception e) {
			s_logger.error("Failed to build toThreadGroupContent(): " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	private static String findBreaches(double totalThreadCount, SameTypeThreads threadGroup, double totalThreadPoolCount,
			double percentageOfThreadPool, ProblemPrinter pc, String anchor) {
		try {
			// The first state that meets the thresholds decides the result; later states are not
			// examined.
			for (SameTypeThreads thread : threadGroup.getThreadStates()) {
				if (thread.getType().equals("WAITING") || thread.getType().equals("TIMED_WAITING")) {
					// WAITING and TIMED_WAITING are measured separately, not summed: a group of
					// 150 with 70 of each is 46.7% per state and does not qualify.
					double waitingThreadsPercentage = ((thread.getThreads().size()/totalThreadPoolCount) * 100);
					// All three must hold; for example 400 threads in the dump, a group of 150
					// (37.5%) and 140 WAITING threads (93.3%) return the problem text.
					if (totalThreadCount > 300 && percentageOfThreadPool > 30 && waitingThreadsPercentage > 90) {
						return pc.addProblemCount(PCDescriptionFactory.buildThreadPoolDesc(pc ,threadGroup.getType()));
					}
				}
				
				// Compared case-sensitively with the exact text "BLOCKED".
				if (thread.getType().equals("BLOCKED")) {
					 double blockedThreadPoolPercentage = ((thread.getThreads().size()/totalThreadPoolCount) * 100);
					 if (totalThreadCount > 300 && percentageOfThreadPool > 30 && blockedThreadPoolPercentage > 90) {
						 // Only the BLOCKED description receives the group's anchor tag.
						 return pc.addProblemCount(PCDescriptionFactory.buildThreadPoolBlockedDesc(pc, threadGroup.getType(), anchor));
					 }
				}
			}
			return "";
		} catch(Exception e) {
			return "";
		}
	}
	
	public static StringBuilder buildThreadStates(final SameTypeThreads threadGroup) {
		try {
			List<SameTypeThreads> sameStateThreads = threadGroup.getThreadStates();
			if (sameStateThreads == null || sameStateThreads.size() == 0) {
				return new StringBuilder();
			}
			// The leading break puts the state list on its own line, e.g. "<br/>RUNNABLE:3,
			// WAITING:2".
			StringBuilder builder = new StringBuilder("<br/>");
			Iterator<SameTypeThreads> iterator = sameStateThreads.iterator();
			boolean isLast = Boolean.FALSE;
			int counter = 0;
			while (iterator.hasNext()) {
				counter++;
				// The separator is left off only when the counter reaches the list size, so no
				// trailing comma follows the last state.
				if (counter == sameStateThreads.size()) {
					isLast = Boolean.TRUE;
				}
				SameTypeThreads sameTypeThreads = iterator.next();
				builder.append(sameTypeThreads.getType()).append(":").append(sameTypeThreads.getThreads().size())
				.append((!isLast ? ", " : ""));
			}
			return builder;
		} catch (Exception e) {
			s_logger.error("Failed to build buildThreadStates(): " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}
	
	public static String threadGroupJSON(List<SameTypeThreads> threadGroupss) {
		StringBuilder builder = new StringBuilder();
		try {
			if (threadGroupss == null || threadGroupss.size() == 0) {
				return builder.toString();
			}
			// Percentages are taken against the total from FastThreadHTMLReporter over these
			// groups, not against the whole dump.
			int total = FastThreadHTMLReporter.getTotalThreadsCount(threadGroupss);
			Iterator<SameTypeThreads> iterator = threadGroupss.iterator();
			int counter = 0;
			while (iterator.hasNext()) {
				SameTypeThreads threadGroup =  iterator.next();
				List<FThread> groupThreads = threadGroup.getThreads();
				// Uses the same skip and cap as threadGroup3DJSON and threadGroup3DLegends so all
				// three describe the same up to 7 groups in the same order.
				if (threadGroup.getThreads().size() <= 1) {
					continue;
				}
				if (counter > MAX_GRAPH_ROWS) {
					return builder.toString();
				}
				String threadGroupName = threadGroup.getType();
				// Longer than 20 becomes 17 characters plus "..", 19 in total.
				if (threadGroupName.length() > 20) {
					threadGroupName = threadGroupName.substring(0, 17) + "..";
				}
				// Escaped for JavaScript because the name sits inside a single-quoted literal in
				// the emitted array element.
				threadGroupName = escapeJavaScript(threadGroupName);
				boolean isLargestGroup = counter == 0;
				// Each element ends with a comma, e.g. "['http-nio-8080-ex..',42.5],".
				builder.append("['" + threadGroupName + "',").append(FastThreadHTMLReporter.getPercentageFloat(groupThreads.size(), total)).append("],");
				counter++;
			}
			return builder.toString();
		} catch(Exception e) {
			s_logger.error("Failed to build daemon JSON: " + ExceptionUtil.getDetails(e));
			return new String();
		}
	}
	
	/**
	 * Thirty colors, read by row or slice position; table rows use at most the first 11 and the
	 * charts at most the first 7.
	 */
	public static final String [] THREAD_GROUP_COLORS = {"#FEBE10", "#D75F67", "#A9778C", "#6163A6","#2899D5", "#72C6A7", "#C0DC8F", "#ABA8A3", "#D0C66B", "#DE764A"
	                                            , "#8FAABB", "#B08BEB", "#3EA0DD", "#990099", "#23BFAA", "#FAA586", "#EB8CC6", "#F5A52A", "#FF9900", "#FF01D2"
	                                            , "#ea1515", "#009956", "#1BCDD1", "#F01409", "#00BFFF"
	                                            , "#C9C0BB", "#657383", "#728FCE", "#0000A0", "#368BC1"};
	/**
	 * Its first entry equals MAIN_COLOR.
	 */
	public static final String [] COLORS = {"#E28E41", "#1AA89C", "#3366CC", "#109618", "#DC3912"
		                                            , "#01ACB2", "#41545E"
		                                            , "#8FAABB", "#B08BEB", "#3EA0DD", "#990099", "#23BFAA", "#FAA586", "#EB8CC6", "#F5A52A", "#FF9900", "#FF01D2"
		                                            , "#ea1515", "#009956", "#1BCDD1", "#F01409", "#00BFFF"
		                                            , "#C9C0BB", "#657383", "#728FCE", "#0000A0", "#368BC1"};
	
	/**
	 * Prefix of the chart container div ids; buildJavaScript writes the same text literally, so
	 * the two must stay in step.
	 */
	public static final String CONTAINER_NAME = "threadGroupStatesChartContainer_";
	public static String threadGroup3DJSON(List<SameTypeThreads> threadGroupss) {
		StringBuilder builder = new StringBuilder();
		try {
			s_logger.info("Starting to compute thread groups 3d json!");
			if (threadGroupss == null || threadGroupss.size() == 0) {
				s_logger.info("Thread Groups are empty!");
				return builder.toString();
			}
			int total = FastThreadHTMLReporter.getTotalThreadsCount(threadGroupss);
			Iterator<SameTypeThreads> iterator = threadGroupss.iterator();
			int counter = 0;
			while (iterator.hasNext()) {
				SameTypeThreads threadGroup =  iterator.next();
				List<FThread> groupThreads = threadGroup.getThreads();
				if (threadGroup.getThreads().size() <= 1) {
					continue;
				}
				if (counter > MAX_GRAPH_ROWS) {
					return builder.toString();
				}
				String threadGroupName = TextUtil.escapeJSON(threadGroup.getType());
				if (threadGroupName.length() > 20) {
					threadGroupName = threadGroupName.substring(0, 17) + "..";
				}
				
				// Slice color comes from the same counter as in threadGroup3DLegends, so slice i
				// and legend i share THREAD_GROUP_COLORS[i].
				builder.append("{ color: '" + THREAD_GROUP_COLORS[counter] + "', value: ").append(FastThreadHTMLReporter.getPercentageFloat(groupThreads.size(), total)).append("},");
				counter++;
			}
			return builder.toString();
		} catch(Exception e) {
			s_logger.error("Failed to build daemon JSON: " + ExceptionUtil.getDetails(e));
			return new String();
		}
	}
	
	/**
	 * Legend colors come from THREAD_GROUP_COLORS by position, as the chart slices do. For example, 7 legends
	 * give rows of 3, 3 and 1, and </tr> is appended only after the third cell of a row.
	 */
	public static String threadGroup3DLegends(List<SameTypeThreads> threadGroupss) {
		StringBuilder builder = new StringBuilder();
		try {
			if (threadGroupss == null || threadGroupss.size() == 0) {
				return builder.toString();
			}
			int total = FastThreadHTMLReporter.getTotalThreadsCount(threadGroupss);
			Iterator<SameTypeThreads> iterator = threadGroupss.iterator();
			int counter = 0;
			while (iterator.hasNext()) {
				SameTypeThreads threadGroup =  iterator.next();
				List<FThread> groupThreads = threadGroup.getThreads();
				if (threadGroup.getThreads().size() <= 1) {
					continue;
				}
				if (counter > MAX_GRAPH_ROWS) {
					return builder.toString();
				}
				String threadGroupName = TextUtil.escapeJSON(threadGroup.getType());
				// Longer than 17 becomes 15 characters plus "..", 17 in total.
				if (threadGroupName.length() > 17) {
					threadGroupName = threadGroupName.substring(0, 15) + "..";
				}
				// HTML-escaped after truncation so an entity is not split.
				threadGroupName = escapeHtml(threadGroupName);
				
				// three legends per table row
				if (counter%3 == 0) {
					builder.append("<tr>");
				}
				
				builder
				.append("<td style=\"border: 1px solid white;\"><svg height=\"20\" width=\"20\"><circle cx=\"10\" cy=\"10\" r=\"8\" fill=\"" + THREAD_GROUP_COLORS[counter] +"\" /></svg></td><td style=\"border: 1px solid white;\" class=\"content\">")
				.append(threadGroupName)
				.append("</td>");
				counter++;
				if (counter%3 == 0) {
					builder.append("</tr>");
				}
			}
			return builder.toString();
		} catch(Exception e) {
			s_logger.error("Failed to build daemon JSON: " + ExceptionUtil.getDetails(e));
			return new String();
		}
	}
	
	public static StringBuilder buildThreadStatesGraph(Integer dumpId, int groupId, final SameTypeThreads threadGroup) {
		try {
			String threadGroupName = TextUtil.escapeJSON(threadGroup.getType());
			// The truncated name is not passed on to the chart; only the id and the state data are
			// used.
			if (threadGroupName.length() > 50) {
				threadGroupName = threadGroupName.substring(0, 48) + "..";
			}
			// For dumpId 2 and group 3 the id is "2_3", giving container
			// "threadGroupStatesChartContainer_2_3" and function threadGroupStatesChart_2_3.
			String id = dumpId + "_" + groupId;
			StringBuilder jsBuilder = new StringBuilder().append(buildJavaScript(id, threadGroupName, FastThreadHTMLReporter.threadStatesJSON(threadGroup.getThreadStates(), Boolean.TRUE), threadGroup.getThreads().size(), threadGroup.getThreadStates()));
			// The div follows the script; this works because the script only registers a load
			// handler that renders once the page, and so this div, exists.
			jsBuilder.append("<div>\n")
					.append("<div id=\"" + CONTAINER_NAME + id + "\" style=\"height:38px; width:100%;\"></div>\n")
					.append("</div>\n");
			return jsBuilder;
		} catch (Exception e) {
			// A null threadGroup, which buildThreadGroups passes for a dump lacking the group,
			// fails at getType and ends here with an empty graph.
			s_logger.error("Failed to buildThreadStatesGraph for " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	public static StringBuilder buildJavaScript(String id, String threadGroupName, String json, int threadCount,
			List<SameTypeThreads> threadStates) {
		// The json text is inserted raw between the dataPoints brackets, so callers must pass
		// comma-separated point objects.
		return new StringBuilder()
				.append("<script type=\"text/javascript\">\n")
				.append("function threadGroupStatesChart_" + id + "() {\n")
				.append("\n")
				.append("" + FastThreadHTMLReporter.threadStatesColorset(threadStates) + "\n")
				.append("\n")
				.append("	var chart = new CanvasJS.Chart(\"threadGroupStatesChartContainer_" + id + "\",\n")
				.append("	{ \n")
				.append("		colorSet:  \"colorset-portfolio\",\n")
				.append("		backgroundColor:  \"transparent\",\n")
				.append("		theme: \"theme1\",\n")
				.append("		data: [ \n")
				.append("		{\n")
				.append("			type: \"doughnut\",\n")
				.append("			indexLabel: \"{label}:{y}" + "\",")
				.append("			toolTipContent: \"<b>{label}:</b> {y} threads (#percent%)\",")
				.append("			dataPoints: [\n")
				.append("			" + json + "\n")
				.append("							]\n")
				.append("		}\n")
				.append("		]\n")
				.append("	});\n")
				.append("	chart.render(); \n")
				.append("}\n")
				.append("\n")
				.append("window.addEventListener(\"load\", threadGroupStatesChart_" + id + ", false);\n")
				.append("</script>\n");
	}

	public static String toThreadGroupContentModel(final MultiDumpAnalysisResult multiDumpAnalysiResult, HttpServletRequest request) {
		try {
			
			if (multiDumpAnalysiResult == null) {
				return "";
			}
			Map<String, List<ThreadGroupSummary>> threadGroupsMap = buildThreadGroups(multiDumpAnalysiResult);
			
			StringBuilder builder = new StringBuilder();
			// THREAD_STATE_HTML opens the table header row; one linked header cell per dump is
			// added after it.
			builder.append(ThreadCountHTMLBuilder.THREAD_STATE_HTML);
			int counter = 1;
			// The extra report parameters are appended to the dump links only for yCrash reports.
			String ycParams = (AppOffering.isYCrashReport(request) ? "&" + ReportURL.getReportParameters(request) : "");
			for (AnalysisResult result : multiDumpAnalysiResult.getAnalysisResults()) {
				// Header links are numbered from 1, matching the Dump 1, Dump 2 labels.
				builder.append("<th align=\"center\"><a href='ft-thread-report.jsp?dumpId=" + counter + ycParams + "' style='color:" + ThreadGroupHTMLBuilder.MAIN_COLOR + ";'><u>Dump " + counter + "</u></a></th>");
				counter++;
			}
			builder.append("</tr>");
			
			// Rows follow the LinkedHashMap order, which is the first dump's group order.
			Iterator<String> iterator = threadGroupsMap.keySet().iterator();
			while (iterator.hasNext()) {
				String threadGroup = iterator.next();
				List<ThreadGroupSummary> threadGroups = threadGroupsMap.get(threadGroup);
				builder
					.append("<tr>")
					.append("<td style='width:150px;'>")
					.append("<p class = \"text-ellipse wrap\" style='width:150px;' data-toggle = \"tooltip\" data-placement = \"bottom\" title = \"" + escapeHtml(threadGroup) + "\">")
					.append(escapeHtml(threadGroup))
					.append("</p></td>");
				
				// Each list holds one summary per dump in dump order, so cells line up under the
				// header links.
				for (ThreadGroupSummary threadGroupSummary : threadGroups) {
					builder.append("<td align=\"center\">")
							.append(threadGroupSummary != null ? "<p class = \"text-ellipse\" data-toggle = \"tooltip\" data-placement = \"bottom\" title = \"Thread Count: " + threadGroupSummary.getThreadGroupCount() + "\">Thread Count: " + threadGroupSummary.getThreadGroupCount() +"</p>" : " ")
							.append(threadGroupSummary.getThreadStatesJS())
							.append("</td>");
				}
				builder.append("</tr>");
			}
			
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build toThreadGroupContent(): " + ExceptionUtil.getDetails(e));
			return "";
		}
	}
	
	public static Map<String, List<ThreadGroupSummary>> buildThreadGroups(final MultiDumpAnalysisResult multiDumpAnalysiResult) {
		// LinkedHashMap keeps the first dump's group order for the rows; a repeated name keeps its
		// first position but its value is replaced.
		Map<String, List<ThreadGroupSummary>> threadGroupsMap = new LinkedHashMap<String, List<ThreadGroupSummary>>();
		try {
			// An empty list of dump results makes this throw; the catch then returns the empty
			// map.
			List<String> threadGroupNames = getTop5ThreadGroupNames(multiDumpAnalysiResult);
			int groupCount = 0;
			for (String threadGroupName : threadGroupNames) {
				
				List<ThreadGroupSummary> threadGroupSummaryList = new ArrayList<>();
				int dumpCount = 0;
				for (AnalysisResult result : multiDumpAnalysiResult.getAnalysisResults()) {
					SameTypeThreads threadGroup = getThreadGroupFromDump(result, threadGroupName);
					// A dump without the group counts 0 threads and passes null to
					// buildThreadStatesGraph, which yields an empty graph.
					int threadGroupCount = threadGroup != null ? threadGroup.getThreads().size() : 0;
					// dumpCount starts at 0 here, so graph ids are "0_g", "1_g", and so on, unlike
					// the 1-based header links.
					ThreadGroupSummary threadGroupSummary = new ThreadGroupSummary(threadGroupCount, buildThreadStatesGraph(dumpCount++, groupCount, threadGroup));
					threadGroupSummaryList.add(threadGroupSummary);
				}
				
				threadGroupsMap.put(threadGroupName, threadGroupSummaryList);
				groupCount++;
			}
		} catch (Exception e) {
			// On failure the map is returned with whatever groups were completed before the error.
			s_logger.error("Failed to build thread groups:" + ExceptionUtil.getDetails(e));
		}
		
		return threadGroupsMap;
	}
	
	public static List<String> getTop5ThreadGroupNames(final MultiDumpAnalysisResult mResult) {
		// Only the first dump decides which groups appear; groups that grow large only in later
		// dumps are not picked.
		AnalysisResult result = mResult.getAnalysisResults().get(0);
		Iterator<SameTypeThreads> iterator = result.getThreadGroups().iterator();
		int groupCount = 0;
		List<String> threadGroupNames = new ArrayList<String>();
		while (iterator.hasNext()) {
			SameTypeThreads threadGroup = iterator.next();
			String threadGroupName = threadGroup.getType();
			// Unlike the single-dump builders, groups with one thread are not skipped here.
			threadGroupNames.add(threadGroupName);
			// Stops after five names, or fewer if the first dump has fewer groups.
			if (++groupCount == 5) {
				break;
			}
		}
		return threadGroupNames;
	}
	
	public static SameTypeThreads getThreadGroupFromDump(final AnalysisResult result, String threadGroupName) {
		try {
			List<SameTypeThreads> threadGroups = result.getThreadGroups();
			for (SameTypeThreads sameTypeThreads : threadGroups) {
				// Exact, case-sensitive match; the first group with that type wins.
				if (sameTypeThreads.getType().equals(threadGroupName)) {
					return sameTypeThreads;
				}
			}
		} catch (Exception e) {
			// A null group list or group type lands here and the method returns null, as when
			// nothing matches.
			s_logger.error("Failed to build getThreadGroupCount():" + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	public static String threadGroupGraphs(final MultiDumpAnalysisResult multiDumpResult) {
		StringBuilder threadGroupJSONBuilder = new StringBuilder();
		try {
			if (multiDumpResult == null) {
				return "";
			}
			int counter = 0;
			int dumpCount = 1;
			// One col-xs-1 spacer, up to five col-xs-2 charts and a closing spacer give 1 + 10 + 1
			// = 12 grid columns.
			threadGroupJSONBuilder.append("\n <div class = \"row\"> \n");
			threadGroupJSONBuilder.append("<div class = \"col-xs-1\"></div> \n");
			Map<String, List<ThreadGroupSummary>> threadGroupsMap = buildThreadGroups(multiDumpResult);
			Iterator<String> iterator = threadGroupsMap.keySet().iterator();
			while (iterator.hasNext()) {
				String threadGroupName = iterator.next();
				// Longer than 20 becomes the first 20 characters plus "...", 23 in total; the
				// title is escaped inside threadGroupJS.
				String title = threadGroupName.length() > 20 ? (threadGroupName.substring(0, 20) + "...") : threadGroupName;
				List<ThreadGroupSummary> threadGroupsCounts = threadGroupsMap.get(threadGroupName);
				threadGroupJSONBuilder.append("<div class = \"col-xs-2\"> \n")
										.append("<div id=\"" + CONTAINER_NAME + counter + "\" style=\"height: 200px; width: 100%;\"></div>")
										.append(threadGroupJS(counter, dumpCount, title, threadGroupsCounts))
										.append("</div>");
				counter++;
				dumpCount = 1;
			}
			
			threadGroupJSONBuilder.append("<div class = \"col-xs-1\"></div> \n");
			threadGroupJSONBuilder.append("</div>");
        } catch (Exception e) {
            s_logger.error("Failed to build toThreadGroupContent(): " + ExceptionUtil.getDetails(e));
            return "";
        }
		
		return threadGroupJSONBuilder.toString();
	}
	
	public static StringBuilder threadGroupJS(int counter, int dumpCount, String title, List<ThreadGroupSummary> threadGroupsCounts) {
			StringBuilder threadGroupScript = new StringBuilder();
			threadGroupScript
							.append("<script type=\"text/javascript\">\n")
							.append("function threadGroupStatesChart_" + counter + "() {\n")
							.append("\n")
							.append("\n")
							.append("	var chart = new CanvasJS.Chart(\"" + CONTAINER_NAME + counter + "\",\n")
							.append("	{ \n ")
							.append("		title:{text: \"" + escapeJavaScript(title) + "\", "+ " verticalAlign: \"bottom\",}, \n")
							.append("		colorSet:  \"colorset-threadGroup\",\n")
							.append("		backgroundColor:  \"transparent\",\n")
							.append("		theme: \"theme1\",\n")
							.append("		data: [ \n")
							.append("		{\n")
							.append("			type: \"doughnut\",\n")
							.append("			indexLabel: \"{label}:{y}" + "\",")
							.append("			indexLabelFontSize: 10,")
							.append("			startAngle: 180,")
							.append("			toolTipContent: \"<b>{label} : </b> {y}\",")
							.append("			dataPoints: [\n");

			for (ThreadGroupSummary threadGroupsCount : threadGroupsCounts) {
				// One point per dump: dump N is labelled " DumpN" and colored
				// THREAD_GROUP_COLORS[N-1]; y takes the summary's string form through
				// concatenation.
				threadGroupScript.append("{ y: " + threadGroupsCount + ", label: \" Dump" + dumpCount + "\", color: \"" + THREAD_GROUP_COLORS[dumpCount-1] + "\", exploded: "+ Boolean.TRUE + "},");
				dumpCount++;
			}
			
			threadGroupScript
				.append("	]\n")
				.append("		}\n")
				.append("		]\n")
				.append("	});\n")
				.append("	chart.render(); \n")
				.append("}\n")
				.append("\n")
				.append("window.addEventListener(\"load\", threadGroupStatesChart_" + counter + ", false);\n")
				.append("</script>\n");
			return threadGroupScript;
	}
	
	public static String threadGroupAsJSON(final MultiDumpAnalysisResult multiDumpResult, final AnalysisResult result, int counter) {
		StringBuilder threadGroupJson = new StringBuilder();
		try {
			int groupscount = 0;
			String color;
			SameTypeThreads threadGroup;
			// Emits one column series per dump, named by the 1-based counter, whose points are the
			// groups' thread counts.
			threadGroupJson.append("\n{")
							.append("type: \"column\", ")
							.append("name: \"Thread Dump-" + counter + "\", ")
							.append("legendText: \"Thread Dump-" + counter + "\", ")
							.append("showInLegend: true, ")
							.append("legendMarkerType: \"square\", ")
							.append("markerSize: 0, ")
							.append("dataPoints:[ ");
			
			final AnalysisResult firstResult = multiDumpResult.getAnalysisResults().get(0);
			final List<SameTypeThreads> threadGroups = firstResult.getThreadGroups();
			// Groups are walked in the first dump's order so every series lists the same groups in
			// the same sequence.
			for (SameTypeThreads allThreadGroups : threadGroups) {
				threadGroup = getThreadGroups(result, allThreadGroups);
				int threadGroupCount = 0;
				// A group absent from this dump adds no point but still counts toward the five, so
				// a series can have fewer than five bars.
				if (threadGroup != null && threadGroup.getThreads() != null) {
					// Color is per dump, not per group: counter 1 uses index 0, and past 30 it
					// wraps once, so counter 31 uses index 1.
					color = (THREAD_GROUP_COLORS.length < counter ? THREAD_GROUP_COLORS[counter - THREAD_GROUP_COLORS.length] : THREAD_GROUP_COLORS[counter - 1]);
					threadGroupCount = threadGroup.getThreads().size();
					String groupType = threadGroup.getType();
					// Labels longer than 25 become the first 25 characters plus "...".
					threadGroupJson.append("{ y: " + threadGroupCount + ", label: \"" + escapeJavaScript(groupType.length() > 25 ? (groupType.substring(0, 25) + "...") : groupType) + "\", color: \"" + color + "\"},");
				}
				
				// Counts groups examined, present or not, and stops after five.
				if (++groupscount == 5) {
					break;
				}
			}
			// Closes the points array and the series object with a trailing comma, so the overload
			// below can concatenate series directly.
			threadGroupJson.append("]},");
			
			groupscount = 0;
		} catch (Exception e) {
			// On failure the partly built series text is still returned.
			s_logger.error("Failed to build thread group bar graph JSON:" + ExceptionUtil.getDetails(e));
		}
		return threadGroupJson.toString();
	}

	/**
	 * Escapes the five characters that matter in HTML text and in quoted attributes; null becomes
	 * an empty string.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Quotes of both kinds are escaped so the result fits inside a single- or double-quoted
	 * literal.
	 */
	private static String escapeJavaScript(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '<': sb.append("\\u003c"); break;
				case '>': sb.append("\\u003e"); break;
				case '&': sb.append("\\u0026"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	/**
	 * Matches by the first dump's group type; without its own catch, failures surface in
	 * threadGroupAsJSON's handler.
	 */
	private static SameTypeThreads getThreadGroups(AnalysisResult result, SameTypeThreads firstResultThreadGroup) {
		final List<SameTypeThreads> threadGroups = result.getThreadGroups();
		for (SameTypeThreads sameTypeThreads : threadGroups) {
			if (sameTypeThreads.getType().equals(firstResultThreadGroup.getType())) {
				return sameTypeThreads;
			}
		}
		return null;
	}
	
	public static String threadGroupJSON(final MultiDumpAnalysisResult multiDumpResult) {
		StringBuilder threadGroupJSON = new StringBuilder();
		try {
			// Dumps are numbered from 1 so series names and color indexes in threadGroupAsJSON
			// start at "Thread Dump-1" and index 0.
			int counter = 1;
			for (AnalysisResult aResult : multiDumpResult.getAnalysisResults()) {
				threadGroupJSON.append(threadGroupAsJSON(multiDumpResult, aResult, counter++));
			}
		} catch (Exception e) {
			// A failure keeps the series already appended.
			s_logger.error("Failed to build threadCountJSON: " + ExceptionUtil.getDetails(e));
		}
		return threadGroupJSON.toString();
	}
}
