/*
 * Returns JSON for one JVM of an application over a time window: GC, thread, CPU and memory chart
 * data plus a timeline of recorded M3 actions. doProcess splits the JVM parameter into host and
 * process id and the ts parameter into start and end timestamps. M3MetricsReader gathers and
 * builds metrics for files matching host-app-pid, and getPaths lists one action-history file per
 * day for the host. buildTimeLineResponse keeps the actions for the selected process and window
 * and renders them as HTML links, with buildReasons adding the reason paragraphs. Any exception in
 * doProcess produces a status false JSON body with a generic message instead of an HTTP error
 * code.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.m3.M3ActionsManager;
import com.renvalor.ycrash.api.m3.M3MetricsReader;
import com.renvalor.ycrash.entity.m3.M3Action;
import com.renvalor.ycrash.entity.m3.M3ActionsHistory;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class M3ActionsServlet extends HttpServlet {
    private static final Logger s_logger =
            LogManager.getLogger(M3ActionsServlet.class);
    public static final String JVM = "JVM";
    public static final String TO = "to";
    public static final String MSG = "Sorry! Something went wrong";
    public static final String NO_PROBLEMS_MSG = "No problems detected!";
    public static final String THROUGHPUT_JSON = "throughputJSON";
    public static final String PAUSE_TIME_JSON = "pauseTimeJSON";
    public static final String OCR_JSON = "ocrJSON";
    public static final String OCR_UNITS = "ocrUnits";
    public static final String TD_JSON = "tdJSON";
    public static final String CPU_JSON = "cpuJSON";
    public static final String MEMORY_JSON = "memoryJSON";
    public static final String STATUS = "status";
    public static final String MESSAGE = "message";
    public static final String HOST = "host";
    public static final String PROBLEM_DETECTED = "isProblemsDetected";
    public static final String PROCESS_ID_MSG = "Process Id: ";
    public static final String RESULTS = "results";
    public static final String ACTIONS = "actions";
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    @Override
    public void doGet(HttpServletRequest request,
                         HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            String jvm = request.getParameter(JVM);
            String appName = request.getParameter("app");
            String timeStamp = request.getParameter("ts");
            String noOfHours = request.getParameter("hours");
            Org org = CloudUtil.getOrg(request);
            StoreMan storeMan = new StoreMan(org);

            JSONObject JSON = new JSONObject();

            // JVM, ts and app must all be valid. Otherwise the response carries status false and
            // the generic message, with the app name echoed back.
            if (StringUtil.isValid(jvm) && StringUtil.isValid(timeStamp) && StringUtil.isValid(appName)) {
                // JVM is split on dashes and only the first two parts are used, as host and pid.
                // ts is split on the literal "to" into start and end, and each holds a date and a
                // time joined by T. Too few parts throw ArrayIndexOutOfBoundsException, which
                // lands in the catch below.
                String[] hostPID = jvm.split("-");
                String[] startEndTimes = timeStamp.split(TO);
                String host = hostPID[0];
                String pid = hostPID[1];
                String[] startDate = startEndTimes[0].split("T");
                String[] endDate = startEndTimes[1].split("T");

                // The host-app-pid token tells M3MetricsReader which metric files among the
                // date-filtered storage paths belong to this JVM.
                String filterToken = hostPID[0] + "-" + appName + "-" + hostPID[1];

                // Storage is scanned under the m3 root and default OU, bounded by the date parts
                // (before the T) of the start and end timestamps.
                List<String> allStoragePaths = storeMan.filterFiles(storeMan.m3RootDir() + storeMan.getStorageHandler().separator() + storeMan.defaultOU(org), startDate[0], endDate[0]);
                Map<String, List<String>> allFiles = M3MetricsReader.getAllFilePaths(storeMan, allStoragePaths, filterToken, startEndTimes[0], startEndTimes[1]);
                Map<String, M3ReportResponse> responses = M3MetricsReader.build(storeMan, allFiles, startEndTimes[0], startEndTimes[1], filterToken, 1, 1);

                List<String> storagePaths = getPaths(storeMan, storeMan.m3RootDir() + storeMan.getStorageHandler().separator() + storeMan.defaultOU(org),
                        startEndTimes[0].split("T")[0], startEndTimes[1].split("T")[0], host);
                List<M3ActionsHistory> actionsResponses = new ArrayList<>();
                for (String dir : storagePaths) {
                    // getPaths lists one candidate file per day without checking it, so days with
                    // no action history are skipped here.
                    if (storeMan.doesFileExist(dir)) {
                        actionsResponses.add(M3ActionsManager.readActions(storeMan, dir));
                    }
                }
                // Replaces the empty object, so the timeline keys (results, actions or message)
                // are set first and the chart keys are added on top.
                JSON = buildTimeLineResponse(org, actionsResponses, pid, startEndTimes[0].split("T"), startEndTimes[1].split("T"), host);
                JSON.put("appname", appName);
                JSON.put(STATUS, true);
                JSON.put(HOST, "Host/IP: " + host);
                BytesFormatter.Format preferredFormat;

                // Each entry writes the same keys, so with several responses the last one iterated
                // decides the values sent.
                for (Map.Entry<String, M3ReportResponse> metrics : responses.entrySet()) {
                    preferredFormat = null;
                    // The byte unit for the creation-rate chart comes from the first GC metrics
                    // value list only. With no GC metrics it stays null for that entry.
                    Iterator iterator = metrics.getValue().getGcMetrics().values().iterator();
                    if (iterator.hasNext()) {
                        List<String> values = (List) iterator.next();
                        preferredFormat = M3MetricsReader.preferredFormat(values);
                    }
                    // Each series is wrapped in a script tag that declares a JavaScript data-point
                    // array, so the client receives ready-to-run script text.
                    JSON.put(THROUGHPUT_JSON, "<script>var tpDatapoints=[" + metrics.getValue().getGCThroughputJSON() + "];</script>");
                    JSON.put(PAUSE_TIME_JSON, "<script>var ptDatapoints=[" + metrics.getValue().getGCPauseTimeJSON() + "];</script>");
                    JSON.put(OCR_JSON, "<script>var ocrDatapoints=[" + metrics.getValue().getGCCreationRateJSON() + "];</script>");
                    JSON.put(OCR_UNITS, preferredFormat + "/sec");
                    // The chart's date format depends on the hours parameter, passed through
                    // HTMLGCReporter.
                    JSON.put("valueFormatString", HTMLGCReporter.getDateFormat(false, noOfHours).getCanvasJSFormat());
                    JSON.put(TD_JSON, "<script>var tdDatapoints=[" + metrics.getValue().getTDJSON() + "];</script>");
                    JSON.put(CPU_JSON, "<script>var cpuDatapoints=[" + metrics.getValue().getCPUJSON() + "];</script>");
                    JSON.put(MEMORY_JSON, "<script>var memDatapoints=[" + metrics.getValue().getMemoryJSON() + "];</script>");
                }
            } else {
                JSON.put(STATUS, false);
                JSON.put(MESSAGE, MSG);
                JSON.put("appname", appName);
                JSON.put(HOST, "");
            }
            response.setContentType("application/json");
            response.getWriter().write(JSON.toString());
        } catch (Exception e) {
            s_logger.error("Failed to build M3Actions: " + ExceptionUtil.getDetails(e));
            JSONObject errorJSON = new JSONObject();
            errorJSON.put(STATUS, false);
            errorJSON.put(MESSAGE, MSG);
            errorJSON.put(HOST, "");
            response.setContentType("application/json");
            response.getWriter().write(errorJSON.toString());
        }
    }

    /**
     * Returns the no-problems message when there is no history at all. Otherwise each action whose
     * pid and timestamp match is added to one shared JSON array. Each entry links to yc-report.jsp
     * with the default OU, the URL-encoded de value and the action timestamp, followed by its
     * reasons.
     */
    public static JSONObject buildTimeLineResponse(Org org, List<M3ActionsHistory> allActions, String selectedPID, String[] startDate, String[] endDate, String de) {
        JSONObject JSON = new JSONObject();
        if (allActions == null || allActions.isEmpty()) {
            JSON.put(MESSAGE, NO_PROBLEMS_MSG);
            JSON.put(PROBLEM_DETECTED, false);
            return JSON;
        }
        StringBuilder builder = new StringBuilder();
        SimpleDateFormat format = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
        int problemsCount = 0;
        StoreMan storeMan = new StoreMan(org);
        try {
            // Window bounds arrive as a date and a time with dashes in the time part. Replacing
            // only the time-part dashes with colons lets the yyyy-MM-dd HH:mm:ss pattern parse
            // them, while the date dashes stay.
            Date startDateTime = format.parse(startDate[0] + " " + startDate[1].replace("-", ":"));
            Date endDateTime = format.parse(endDate[0] + " " + endDate[1].replace("-", ":"));
            JSONArray array = new JSONArray();
            for (M3ActionsHistory actions : allActions) {
                for (M3Action action : actions.getActions()) {
                    try {
                        // The pid is the second space-separated word of the action text.
                        String pid = action.getAction().split(" ")[1];
                        String[] timeStamps = action.getTimestamp().split("T");
                        Date date = format.parse(timeStamps[0] + " " + timeStamps[1].replace("-", ":"));
                        // Both bounds are inclusive: an action stamped exactly at the start or end
                        // is kept.
                        if (pid.equals(selectedPID) && !date.before(startDateTime) && !date.after(endDateTime)) {
                            array.put(new JSONObject().put("date", action.getTimestamp()).put("content", new StringBuilder().append("<a class=\"action-report-link\" href=\"yc-report.jsp?ou=")
                                    .append(storeMan.defaultOU(org)).append("&de=").append(de == null ? null : URLEncoder.encode(de, "UTF-8")).append("&app=yc&ts=").append(action
                                            .getTimestamp()).append("\">")
                                    .append(PROCESS_ID_MSG).append(pid).append("</a>").append(buildReasons(action.getReasons())).append("").toString()));

                            // problemsCount runs across all histories, not per history.
                            problemsCount++;
                        }
                    } catch (Exception e) {
                        s_logger.error("Skipping unreadable m3 action: " + ExceptionUtil.getDetails(e));
                    }
                }
                // Checked after each history against the running total. Once any match exists,
                // results, flag and count are rewritten with the shared array on every later pass.
                if (problemsCount > 0) {
                    JSON.put(RESULTS, array);
                    JSON.put(PROBLEM_DETECTED, true);
                    JSON.put(ACTIONS, problemsCount);
                } else {
                    JSON.put(PROBLEM_DETECTED, false);
                    JSON.put(MESSAGE, NO_PROBLEMS_MSG);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to build m3 actions timeline: " + ExceptionUtil.getDetails(e));
        }
        return JSON;
    }

    /**
     * Each comma-separated reason becomes its own paragraph, e.g. "a,b" gives two p elements. Null
     * or invalid input yields an empty string.
     */
    public static String buildReasons(String reasons) {
        StringBuilder builder = new StringBuilder();
        try {
            if (StringUtil.isValid(reasons)) {
                String[] allReasons = reasons.split(",");
                for (String reason : allReasons) {
                    builder.append("<p class=\"action-reasons\">")
                            .append(reason)
                            .append("</p>");
                }
            }
        } catch (Exception e) {

        }
        return builder.toString();
    }

    /**
     * Lists one candidate path per calendar day from start to end inclusive, shaped
     * parentDir/yyyy/MM/dd/host/m3-action-history.txt. If start is after end the list is empty.
     * Both dates must be ISO yyyy-MM-dd, or LocalDate.parse throws.
     */
    public static List<String> getPaths(StoreMan storeMan, String parentDir, String startDate, String endDate, String hostName) {
        List<String> storagePaths = new ArrayList<>();
        LocalDate start = LocalDate.parse(startDate);
        LocalDate end = LocalDate.parse(endDate);
        for (LocalDate date = start; !date.isAfter(end); date = date.plusDays(1)) {
            storagePaths.add(new StringBuilder(parentDir).append(storeMan.getStorageHandler().separator())
                    .append((date.getYear() + storeMan.getStorageHandler().separator()))
                    .append(date.getMonthValue() >= 10 ? date.getMonthValue() : "0" + date.getMonthValue())
                    .append(storeMan.getStorageHandler().separator())
                    .append(date.getDayOfMonth() >= 10 ? date.getDayOfMonth() : "0" + date.getDayOfMonth())
                    .append(storeMan.getStorageHandler().separator())
                    .append(hostName)
                    .append(storeMan.getStorageHandler().separator())
                    .append("m3-action-history.txt").toString());

        }
        return storagePaths;
    }

    /**
     * Renders the two elements of the array as start and end paragraphs, turning the time-part
     * dashes into colons for display.
     */
    public static String buildTimeStamp(String[] selectedTime) {
        StringBuilder builder = new StringBuilder();
        String[] startDate = selectedTime[0].split("T");
        String[] endDate = selectedTime[1].split("T");

        builder.append("<p>")
                .append("Start Date: ")
                .append(startDate[0] + " " + startDate[1].replace("-", ":"))
                .append("</p>")
                .append("<p>")
                .append("End Date: ")
                .append(endDate[0] + " " + endDate[1].replace("-", ":"))
                .append("</p>");
        return builder.toString();
    }
}
