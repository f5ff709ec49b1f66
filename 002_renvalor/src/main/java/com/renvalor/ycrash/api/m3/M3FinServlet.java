/*
 * Decides, for each request, which monitored processes need a capture and replies with a JSON list
 * of actions and reason tags. doProcess runs three checks in a fixed order: stored GC results,
 * stored thread-dump results, then top analysis with CPU and memory thresholds. All three add to
 * the same shared actions and tags sets. The actions are then narrowed to the pids named in the
 * request, recorded in an action-history file and serialized with a timestamp. Before each check
 * adds a capture, it consults that history through M3ActionsManager.isActionTakenRecently, so a
 * process is not captured again too soon. Metrics for each process are written through
 * M3MetricsWriter along the way.
 */
package com.renvalor.ycrash.api.m3;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.entity.Org;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.api.pojo.ProblemLevel;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.ThresholdLoader;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.m3.M3ActionReasons;
import com.renvalor.ycrash.entity.m3.M3ActionType;
import com.renvalor.ycrash.entity.m3.M3FinResponse;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.orchestrator.DeviceReportAnalyzer;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M3FinServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(M3FinServlet.class);

    /**
     * Name of the history file that saveActions writes and that isActionTakenRecently reads; it is
     * appended to the history directory computed in doProcess.
     */
    public static final String M3_ACTION_HISTORY = "m3-action-history.txt";

    /**
     * Request parameter holding the monitored pids joined by '-', for example "101-202".
     */
    public static final String PROCESS_IDS = "pids";

    /**
     * Request parameter holding one app token per pid, joined by '-' in the same order as the pids
     * parameter.
     */
    public static final String M3_APP_TOKENS = "m3apptoken";

    /**
     * Returned when no pid can be extracted; device-generic problems are matched against this
     * value.
     */
    public static final String NOT_AVAILABLE = "n/a";

    /**
     * Marks where the pid ends inside an RCA header, after the "Process Id:" label.
     */
    public static final String MARKUP_START = "<";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * The three processors must run before filterActions, and saving must follow filtering, so
     * that the history file holds only the actions actually returned. On any exception the reply
     * is a plain-text failure message rather than JSON.
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            s_logger.info("Received M3 Fin packet");
            // TreeSets keep entries sorted and deduplicated, so a capture for one pid added by the
            // GC, thread-dump and top paths appears only once.
            Set<String> actions = new TreeSet<>();
            Set<String> tags = new TreeSet<>();
            StoreMan storeMan = StoreMan.getInstance(request);
            StringBuilder storagePath = storeMan.computeStorageDir(request, Workflow.M3);
            // The history file lives in a directory computed with different flags from the data
            // directory above.
            String m3ActionsHistoryStorageDir = storeMan.computeStorageDir(request, Workflow.M3, TRUE, FALSE).toString();
            String m3ActionsHistoryStoragePath = m3ActionsHistoryStorageDir + M3_ACTION_HISTORY;
            Calendar currentTime = Calendar.getInstance();
            // Hyphens replace colons in the time part, so the timestamp uses the same HH-mm-ss
            // form as the metric records.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
            String timestamp = format.format(currentTime.getTime());

            // GC and thread-dump processing catch their own exceptions and only log them.
            // processTop1 has no try block, so a failure there fails the whole request.
            processGC(storeMan ,request, storagePath, m3ActionsHistoryStoragePath, actions, tags, currentTime);
            processTD(storeMan, request, storagePath, m3ActionsHistoryStoragePath, actions, tags, currentTime);
            processTop1(request, m3ActionsHistoryStoragePath, actions, tags, currentTime);

            // Only actions are narrowed here; tags added for actions that are dropped remain in
            // the reply.
            actions = filterActions(request, actions);

            M3ActionsManager.saveActions(storeMan, m3ActionsHistoryStoragePath, actions, tags, currentTime);

            String finResponse = buildM3FinResponse(actions, tags, timestamp);
            s_logger.info("m3Fin Response: " + finResponse);
            HttpResponseUtil.writeResponse(response, finResponse);

        } catch (Exception e) {
            s_logger.error("Failed to doProcess(): " + ExceptionUtil.getDetails(e));
            HttpResponseUtil.writeResponse(response, "Failed to generate finResponse!");
        }
    }

    /**
     * Returns the input unchanged when it is null or empty. Example: actions are the CAPTURE
     * command followed by 123 and by 999, and the pids parameter is "123-456"; only the first
     * action is kept, since 999 is not monitored.
     */
    public static Set<String> filterActions(HttpServletRequest request, Set<String> actions) {
        if (actions == null || actions.size() == 0) {
            return actions;
        }
        Set<String> filteredActions = new TreeSet<>();
        Set<String> monitoredPIDs = getMonitoredPIDs(request);

        if (monitoredPIDs == null || monitoredPIDs.size() == 0) {
            return filteredActions;
        }

        // For each monitored pid at most one action is kept: the capture action for exactly that
        // pid. With no pids in the request every action is dropped.
        for (String monitoredPID : monitoredPIDs) {
            for (String action : actions) {
                if (action.equals(M3ActionType.CAPTURE.getCommand() + monitoredPID)) {
                    filteredActions.add(action);
                    break;
                }
            }
        }

        return filteredActions;
    }

    /**
     * Never returns null. A missing or invalid parameter gives an empty set, and "101-202" gives
     * {101, 202}. Values are not checked to be numeric and sort as strings.
     */
    public static Set<String> getMonitoredPIDs(HttpServletRequest request) {
        Set<String> monitoredPIDs = new TreeSet<>();
        try {
            String pidsString = request.getParameter(PROCESS_IDS);
            if (!StringUtil.isValid(pidsString)) {
                return monitoredPIDs;
            }
            String[] pids = pidsString.split("-");
            for (String pid : pids) {
                monitoredPIDs.add(pid);
            }
        } catch (Exception e){
            s_logger.error("Failed to extract MonitoredPIDs: " + ExceptionUtil.getDetails(e));
        }
        return monitoredPIDs;
    }

    /**
     * Pairs pids and tokens by position: pids "101-202" with tokens "appA-appB" give {101=appA,
     * 202=appB}. Extra tokens are ignored. With fewer tokens, the index exception is caught and
     * only the pairs made so far are kept. A missing token parameter throws on split and yields an
     * empty map.
     */
    public static Map<String, String> getAppNames(HttpServletRequest request) {
        Map<String, String> appNames = new HashMap<>();
        try {
            String pidsString = request.getParameter(PROCESS_IDS);
            String appNamesString = request.getParameter(M3_APP_TOKENS);
            if (!StringUtil.isValid(pidsString)) {
                return appNames;
            }
            String[] pids = pidsString.split("-");
            String[] appTokens = appNamesString.split("-");
            for (int pid=0; pid < pids.length; pid++) {
                appNames.put(pids[pid], appTokens[pid]);
            }
        } catch (Exception e){
            s_logger.error("Failed to extract MonitoredPIDs: " + ExceptionUtil.getDetails(e));
        }
        return appNames;
    }

    /**
     * Device-level problems are handled first. Then, for each requested pid that has a row in the
     * top table, top metrics are written and the pid's macro-top file is checked against the CPU
     * and memory thresholds.
     */
    protected static void processTop1(HttpServletRequest request, String m3ActionsHistoryStoragePath, Set<String> actions, Set<String> tags, Calendar currentTime) {
        YCrashResult ycResult = DeviceReportAnalyzer.doTopAnalysis(request, Workflow.M3);
        Map<String, String> appNames = M3FinServlet.getAppNames(request);

        Org org = CloudUtil.getOrg(request);
        StoreMan storeMan = new StoreMan(org);
        String storagePath = storeMan.computeStorageDir(request, Workflow.M3, false, true).toString();
        String timeStamp = request.getParameter("ts");
        // The "ts" parameter must contain a 'T'; the part after it (HH-mm-ss) becomes the end of
        // the metric window. A missing parameter or missing 'T' throws up to doProcess.
        String[] dateTime = timeStamp.split("T");
        Boolean isDeviceGenericActionsEnabled = ThresholdLoader.isDeviceGenericErrorEnabled(org);
        // Processing the device level problems
        createActionsForDeviceGenericProblems(ycResult, actions, tags, isDeviceGenericActionsEnabled);

        // Processing the problems from top -1
        for (Map.Entry<String, String> appName : appNames.entrySet()) {
            // Processing all Process
            String processId = appName.getKey();
            // A non-numeric pid throws NumberFormatException, which ends processing of all
            // remaining pids.
            Long pid = Long.parseLong(processId);
            // get macro top metrics file path
            List<String> topMetricsFilepath = storeMan.filterFiles(storagePath, "-" + processId +"-macro-top.txt");

            TaskTableRow row = ycResult.getTopResult().getTable().get(pid);

            // A pid absent from the top table is skipped entirely: no metrics are written and no
            // threshold check is made.
            if(row == null) continue;

            M3MetricsWriter.writeTopMetrics(request, row.getCpu(), row.getMemory(), pid , appName.getValue());

            // Metrics are written even when no macro-top file exists; only the threshold check
            // needs the file.
            if (topMetricsFilepath.isEmpty()) {
                continue;
            }
            filterAndTakeActions(storeMan, topMetricsFilepath, actions, tags, m3ActionsHistoryStoragePath, processId, currentTime, dateTime[1],
                    appName.getValue(), request);
        }
    }

    /**
     * Turns records of the form "10-15-30=CPU:2.048;MEM:61.788" into {CPU=[2.048], MEM=[61.788]},
     * appending one value per record under each key in record order. A record without '=' or a
     * pair without ':' throws.
     */
    public static Map<String, List<String>> getValues(List<String> contents) {
        Map<String, List<String>> values = new HashMap<>();

        for (String content : contents) {
            String cpuMem = content.split("=")[1];
            String[] cpuMemValues = cpuMem.split(";");

            for (String cpuMemValue : cpuMemValues) {
                String[] value = cpuMemValue.split(":");
                if(values.get(value[0]) == null) {
                    values.put(value[0], new ArrayList<>());
                }
                values.get(value[0]).add(value[1]);
            }
        }

        return values;
    }

    /**
     * Lines containing "Date:" are skipped. The HH-mm-ss key is converted to HH:mm:ss and kept
     * when it falls inclusively within the bounds: with 10:00:00 to 10:02:00, 10:01:30 is kept and
     * 09:59:59 is dropped. A window that crosses midnight has its start after its end, so every
     * record is dropped.
     */
    public static List<String> filterRecordsBySameDayTime(List<String> allMetrics, LocalTime start, LocalTime end) {
        List<String>  filteredContents = new ArrayList<>();
        s_logger.info("startTime: " + start.toString());
        s_logger.info("endTime: " + end.toString());

        for (String metric : allMetrics) {
            if(metric.contains("Date:")) {
                continue;
            }
            String[] metrics = metric.split("=");
            LocalTime metricTime = LocalTime.parse((metrics[0].replace("-", ":")));

            if(metricTime.isBefore(start) || metricTime.isAfter(end)) {
                continue;
            }
            filteredContents.add(metric);
        }
        return filteredContents;
    }

    protected static long getInterval(List<String> contents) {
        // The first line holds the date; the next two records give the sampling interval
        String[] startTime = contents.get(1).split("=");
        String[] endTime = contents.get(2).split("=");
        s_logger.info("startTime: " + startTime.toString() + "endDTime: " + endTime.toString());
        LocalTime startLocalTime =  LocalTime.parse(startTime[0].replace("-", ":"));
        LocalTime endLocalTime =  LocalTime.parse(endTime[0].replace("-", ":"));

        // The interval is floored at 120 seconds: samples at 10-00-00 and 10-01-00 give 60, which
        // becomes 120, while 10-00-00 and 10-05-00 give 300. A negative gap, as when the records
        // cross midnight, also becomes 120.
        long timeInterval = ChronoUnit.SECONDS.between(startLocalTime, endLocalTime);
        if (timeInterval < 120) {
            return 120;
        } else if(timeInterval > 120) {
            return timeInterval;
        }
        return timeInterval;
    }

    /**
     * Returns null to mean "do not check". Each file's map replaces the previous one, so the
     * values come from the last file processed. A null from any file ends the loop at once.
     */
    private static Map<String, List<String>> getFilteredMetrics(List<String> metricsFilePaths,
                                                               StoreMan storeMan, String time) {

        Map<String, List<String>> metrics = new HashMap<>();
        List<String> filteredMetrics;
        s_logger.info("Filepaths: " + metricsFilePaths.toString());
        for (String metricsFilePath : metricsFilePaths) {
            List<String> metricContents = storeMan.read(metricsFilePath);
            // Skip the files which are having only date
            if (metricContents.size() < 3) {
                continue;
            }

            long timeInterval = getInterval(metricContents);
            LocalTime currentTime = LocalTime.parse(time.replace("-", ":"));
            // Example: time 10-05-00 with interval 120 gives the window 10:03:00 to 10:05:00.
            LocalTime startTime = currentTime.minusSeconds(timeInterval);

            filteredMetrics = filterRecordsBySameDayTime(metricContents, startTime, currentTime);
            s_logger.info("filteredMetrics: " + filteredMetrics.toString());
            // With the minimum interval, fewer than four records in the window count as too little
            // data, and the caller makes no threshold check.
            if(timeInterval == 120 && filteredMetrics.size() < 4) {
                return null;
            }

            metrics =  M3FinServlet.getValues(filteredMetrics);


        }

        return metrics;
    }

    /**
     * The action and its reason tag are added only when no action for the pid is recorded as
     * recent. If CPU and memory both fire, the set keeps one action but two tags.
     */
    private static void createActions(StoreMan storeMan, Set<String> actions, Set<String> tags, String m3ActionsHistoryStoragePath, String processId,
                                     M3ActionReasons reasonType, Calendar currentTime) {
        if (!M3ActionsManager.isActionTakenRecently(storeMan, m3ActionsHistoryStoragePath, processId, currentTime)) {
            actions.add(M3ActionType.CAPTURE.getCommand() + processId);
            tags.add(reasonType.getReason());
        }
    }

    //CPU: 2.048;MEM: 61.788;VIRT: 30.155;RES: 61.704;SHR: 52.496

    private static Boolean checkMetrics(List<String> filteredValues, float threshold) {
        if (filteredValues == null || filteredValues.isEmpty()) {
            return FALSE;
        }
        for (String value : filteredValues) {
            float metricValue = Float.parseFloat(value);
            if (metricValue < threshold) {
                return FALSE;
            }
        }
        return TRUE;
    }

    public static void filterAndTakeActions(StoreMan storeMan, List<String> topMetricsFilepath, Set<String> actions, Set<String> tags, String m3ActionsHistoryStoragePath,
                                            String processId, Calendar currentTime, String time, String appName,
                                            HttpServletRequest request) {

        // Thresholds are looked up per app name, so different apps can have different limits.
        float cpuThreshold = Threshold.CPU_PERCENTAGE.value(appName, request);
        float memoryThreshold = Threshold.MEMORY_PERCENTAGE.value(appName, request);
        s_logger.info("Threshold values for the " + appName + ": CPU : " + cpuThreshold + " Memory: " + memoryThreshold);
        Map<String, List<String>> topFilterdValues = new HashMap<>();
        if (topMetricsFilepath != null) {
            topFilterdValues = getFilteredMetrics(topMetricsFilepath, storeMan, time);
        }

        // checking top-macro-top.txt
        if (topFilterdValues != null) {
            if (checkMetrics(topFilterdValues.get("CPU"), cpuThreshold)) {
                createActions(storeMan, actions, tags, m3ActionsHistoryStoragePath, processId, M3ActionReasons.CPU_UTILIZATION, currentTime);
            }

            if (checkMetrics(topFilterdValues.get("MEM"), memoryThreshold)) {
                createActions(storeMan, actions, tags, m3ActionsHistoryStoragePath, processId, M3ActionReasons.MEMORY_UTILIZATION, currentTime);
            }
        }
    }

    /**
     * Runs only when device-generic actions are enabled for the org. It adds an action and a tag
     * for each device problem whose header yields no pid, with no recent-action check. Those
     * actions carry the n/a pid and are then subject to filterActions like any other action.
     */
    protected static void createActionsForDeviceGenericProblems (YCrashResult ycResult, Set<String> actions, Set<String> tags, Boolean isGenericActionsEnabled)   {
        if(!isGenericActionsEnabled) return;

        ProblemPrinter rcaReport = ycResult.getRcaReport();
        Map<Pattern.Effect, List<ProblemCountDescription>> deviceProblemCountMap = rcaReport.getDeviceProblemCountMap();
        Collection<List<ProblemCountDescription>> values = deviceProblemCountMap.values();
        Iterator<List<ProblemCountDescription>> iterator = values.iterator();
        while (iterator.hasNext()) {
            List<ProblemCountDescription> problemCountDescriptions = iterator.next();
            Iterator<ProblemCountDescription> problemsIterator = problemCountDescriptions.iterator();
            while (problemsIterator.hasNext()) {
                ProblemCountDescription problemCountDescription = problemsIterator.next();
                String headerDescription = problemCountDescription.getHeaderDescription();
                String processId = extractProcessIdFromHeader(headerDescription);
                if (processId.equals(NOT_AVAILABLE)) {
                    actions.add(M3ActionType.CAPTURE.getCommand() + processId);
                    tags.add(M3ActionReasons.getActionReason(headerDescription).getReason());
                }
            }
        }
    }

    /**
     * Takes pids from RCA headers, keeping only requested pids with no recent action, then writes
     * top metrics for every requested pid. A pid with no table row is only logged.
     */
    protected static void processTop(HttpServletRequest request, String m3ActionsHistoryStoragePath, Set<String> actions, Set<String> tags, Calendar currentTime) {
        YCrashResult ycResult = DeviceReportAnalyzer.doTopAnalysis(request, Workflow.M3);
        StoreMan storeMan = StoreMan.getInstance(request);
        Map<String, String> appNames = getAppNames(request);
        s_logger.info("Appnames and pids: " + appNames.toString());

        ProblemPrinter rcaReport = ycResult.getRcaReport();
        Map<Pattern.Effect, List<ProblemCountDescription>> deviceProblemCountMap = rcaReport.getDeviceProblemCountMap();
        Collection<List<ProblemCountDescription>> values = deviceProblemCountMap.values();
        Iterator<List<ProblemCountDescription>> iterator = values.iterator();
        while (iterator.hasNext()) {
            List<ProblemCountDescription> problemCountDescriptions = iterator.next();
            Iterator<ProblemCountDescription> problemsIterator = problemCountDescriptions.iterator();
            while (problemsIterator.hasNext()) {
                ProblemCountDescription problemCountDescription = problemsIterator.next();
                String headerDescription = problemCountDescription.getHeaderDescription();
                String processId = extractProcessIdFromHeader(headerDescription);
                if (!processId.equals(NOT_AVAILABLE) && appNames.containsKey(processId)) {
                    if (!M3ActionsManager.isActionTakenRecently(storeMan, m3ActionsHistoryStoragePath, processId, currentTime)) {
                        actions.add(M3ActionType.CAPTURE.getCommand() + processId);
                        tags.add(M3ActionReasons.getActionReason(headerDescription).getReason());
                    }
                }
            }
        }

        for (Map.Entry<String, String> app: appNames.entrySet()) {
            Long pid = Long.parseLong(app.getKey());
            TaskTableRow tableRow = ycResult.getTopResult().getTable().get(pid);
            if(tableRow != null ) {
                M3MetricsWriter.writeTopMetrics(request, tableRow.getCpu(), tableRow.getMemory(), pid , app.getValue());
            } else {
                s_logger.info("No Top Task found for process id: " + pid);
            }
        }
    }


    /**
     * Any exception, including one from a single bad file, ends the loop and is logged, so files
     * after it are not examined.
     */
    protected static void processGC(StoreMan storeMan, HttpServletRequest request, StringBuilder storagePath, String m3ActionsHistoryStoragePath, Set<String> actions, Set<String> tags, Calendar currentTime) {
        try {
            List<String> gcJsonFilePaths = storeMan.filterFiles(storagePath.toString(), YCrashDataType.GC.fileName());
            if (gcJsonFilePaths == null || gcJsonFilePaths.size() == 0) {
                return;
            }
            Map<String, String> appNames = getAppNames(request);

            for (String gcJsonFilePath : gcJsonFilePaths) {
                // The pid comes from the file name prefix; when it cannot be extracted, the value
                // is n/a and the app-name lookup gives null.
                String processId = M3FinServlet.extractProcessId(storeMan, gcJsonFilePath);

                List<String> gcJson = storeMan.read(gcJsonFilePath);
                // Only the first line is parsed, so the JSON must be on one line; an empty file
                // throws.
                GCEasyJSONResponse gcResponse = new Gson().fromJson(gcJson.get(0), GCEasyJSONResponse.class);

                M3MetricsWriter.writeGCMetrics(request, gcResponse, processId, appNames.get(processId));

                if (!M3ActionsManager.isActionTakenRecently(storeMan, m3ActionsHistoryStoragePath, processId, currentTime)) {
                    if (isValidProblems(gcResponse)) {
                        actions.add(M3ActionType.CAPTURE.getCommand() + processId);
                        tags.add(M3ActionReasons.GC.getReason());
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to processGC(): " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * With no problems the result is false. Results from the JStat parser whose only problem is
     * the excessive-GC-time message are not enough; that message alongside any other problem
     * counts. Any exception also gives false.
     */
    private static boolean isValidProblems(GCEasyJSONResponse gcResponse) {

        try {
            if(gcResponse.getProblem() == null || gcResponse.getProblem().size() == 0) {
                return FALSE;
            }

            if(gcResponse.getParserType() == GCParserType.JStatParser) {
                Iterator iterator = gcResponse.getProblem().iterator();
                while (iterator.hasNext()) {
                    String problem = (String) iterator.next();

                    if(problem.contains("Our analysis tells that your application is spending too much time on GC")) {
                        if(gcResponse.getProblem().size() == 1) {
                            return FALSE;
                        }
                    }
                }

            }
            return TRUE;
        } catch (Exception ex) {
            return FALSE;
        }

    }

    /**
     * Mirrors processGC for thread-dump results: any exception ends the loop, and only the first
     * line of each file is parsed as JSON.
     */
    protected static void processTD(StoreMan storeMan, HttpServletRequest request, StringBuilder storagePath, String m3ActionsHistoryStoragePath, Set<String> actions, Set<String> tags, Calendar currentTime) {
        try {
            List<String> tdJsonFilePaths = storeMan.filterFiles(storagePath.toString(), YCrashDataType.THREAD_DUMP.fileName());
            if (tdJsonFilePaths == null || tdJsonFilePaths.size() == 0) {
                return;
            }
            Map<String, String> appNames = getAppNames(request);

            for (String tdJsonFilePath : tdJsonFilePaths) {
                String processId = M3FinServlet.extractProcessId(storeMan, tdJsonFilePath);
                List<String> tdJson = storeMan.read(tdJsonFilePath);
                FastThreadJSONResponse ftResponse = new Gson().fromJson(tdJson.get(0), FastThreadJSONResponse.class);

                M3MetricsWriter.writeTDMetrics(request, ftResponse, processId, appNames.get(processId));

                if (!M3ActionsManager.isActionTakenRecently(storeMan, m3ActionsHistoryStoragePath, processId, currentTime)) {
                    if (isProblemsExistsInTD(ftResponse)) {
                        actions.add(M3ActionType.CAPTURE.getCommand() + processId);
                        tags.add(M3ActionReasons.THREAD_DUMP.getReason());
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to processTD(): " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Top-level problems take precedence: when present, the result is only whether one of them is
     * SEVERE, and per-dump lists are ignored. Otherwise the first dump report with a non-empty
     * problem list decides, and later reports are not checked.
     */
    private static Boolean isProblemsExistsInTD(FastThreadJSONResponse ftResponse) {
        if (ftResponse.getProblem() != null && ftResponse.getProblem().size() > 0) {
            return isSevereProblemsExists(ftResponse.getProblem());
        }

        if (ftResponse.getThreadDumpReport() != null) {
            for (ThreadDumpReport threadDump : ftResponse.getThreadDumpReport()) {
                if (threadDump.getProblem() != null && threadDump.getProblem().size() > 0) {
                    return isSevereProblemsExists(threadDump.getProblem());
                }
            }
        }

        return FALSE;
    }

    private static boolean isSevereProblemsExists(List<Problem> problems) {
        for (Problem problem : problems) {
            if (problem.getLevel() == ProblemLevel.SEVERE) {
                return TRUE;
            }
        }
        return FALSE;
    }

    /**
     * Takes the name after the last separator and returns the text before its first '-', so a file
     * named 1234-... gives "1234". With no separator, fileName stays null and the resulting
     * exception yields n/a; a name without '-' also yields n/a.
     */
    public static String extractProcessId(StoreMan storeMan, String gcJsonFilePath) {
        try {
            int index = gcJsonFilePath.lastIndexOf(storeMan.separator());
            String fileName = null;
            if (index != -1) {
                fileName = gcJsonFilePath.substring(index + 1);
            }
            return fileName.substring(0, fileName.indexOf("-"));
        } catch (Exception e) {
            s_logger.error("Failed to extract process Id: " + ExceptionUtil.getDetails(e));
        }
        return NOT_AVAILABLE;
    }

    /**
     * Uses the last "Process Id:" label, skips PROCESS_ID_LEN characters past its start, and reads
     * up to the first '<'. A header with no label, or with no '<' after it, gives n/a.
     */
    public static String extractProcessIdFromHeader(String header) {
        try {
            int index = header.lastIndexOf("Process Id:");
            String processIdAfterString = null;
            if (index == -1) {
                return NOT_AVAILABLE;
            }

            processIdAfterString = header.substring(index + RCAReportItemFactoryYC.PROCESS_ID_LEN);
            return processIdAfterString.substring(0, processIdAfterString.indexOf(MARKUP_START));

        } catch (Exception e) {
            s_logger.error("Failed to extract process Id: " + ExceptionUtil.getDetails(e));
        }
        return NOT_AVAILABLE;
    }

    /**
     * Serializes the sorted action and tag sets and the HH-mm-ss timestamp as the JSON body of the
     * reply.
     */
    private static String buildM3FinResponse(Set<String> actions, Set<String> tags, String timestamp) {
        M3FinResponse response = new M3FinResponse();
        response.setActions(actions);
        response.setTags(tags);
        response.setTimestamp(timestamp);
        return new Gson().toJson(response);
    }
}
