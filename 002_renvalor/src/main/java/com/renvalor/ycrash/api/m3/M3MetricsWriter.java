/*
 * Appends timestamped metric lines for GC KPIs, thread-state counts, and CPU/memory usage to
 * per-process text files under the M3 storage directory. Each file is named from the host-port,
 * the "de" request parameter, the process name and the process ID. Each public writer checks the
 * host-port and the name parts, then builds that path. It splits the "ts" request parameter on "T"
 * into a date key and a line key, formats "key=PREFIX:value;..." and passes the line to
 * storeMetrics. storeMetrics writes a "Date:" header before the first line for each date.
 * Exceptions are caught and logged, never thrown to the caller.
 */
package com.renvalor.ycrash.api.m3;

import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.api.pojo.ThreadsState;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M3MetricsWriter {
    private static final Logger s_logger = LogManager.getLogger(M3MetricsWriter.class);
    /**
     * The prefixes label each value inside one metric line, so a reader can tell the values apart
     * by their key rather than by their position.
     */
    public static final String TP_PREFIX  = "TP:";
    public static final String PAUSE_TIME_PREFIX  = "PT:";
    public static final String OCR_PREFIX  = "OCR:";
    public static final String GC_FILENAME_SUFFIX = "-m3-gc.txt";
    public static final String CPU_PREFIX = "CPU:";
    public static final String MEM_PREFIX = "MEM:";
    public static final String TOP_FILENAME_SUFFIX = "-macro-top.txt";
    public static final String RUNNABLE_PREFIX = "R:";
    public static final String BLOCKED_PREFIX = "B:";
    public static final String WAITING_PREFIX = "W:";
    public static final String TIMED_WAITING_PREFIX = "TW:";
    public static final String NEW_PREFIX = "N:";
    public static final String TERMINATED_PREFIX = "T:";
    public static final String IN_NATIVE_PREFIX = "IN:";
    public static final String UNABLE_DETERMINE_PREFIX = "UD:";
    public static final String TD_FILENAME_SUFFIX = "-m3-thread-dump.txt";
    public static final String SEMI_COLON = ";";
    public static final String EQUALS = "=";
    /**
     * Used as the split pattern for the "ts" parameter; as a plain letter it has no special regex
     * meaning.
     */
    public static final String T = "T";

    /**
     * Builds one GC line of the form "<time>=TP:<throughput>;PT:<avg pause>;OCR:<avg allocation
     * rate>" with no trailing semicolon and appends it to the "-m3-gc.txt" file. For example,
     * throughput 98.5, pause 120 and rate 45.2 give "<time>=TP:98.5;PT:120;OCR:45.2".
     */
    public static void writeGCMetrics(HttpServletRequest request, GCEasyJSONResponse gcResponse, String processID, String processName) {
        try {
            // A null response returns quietly, without logging.
            if (gcResponse == null) return;
            final String hostPort = LCFilter.getHostPort();
            if(StringUtil.isValid(hostPort)){
                // Compute path of the M3 metrics file
                StoreMan storeMan = StoreMan.getInstance(request);
                // Null parts are skipped by the check, and StringBuilder then writes the text
                // "null" into the file name for them.
                if (!isValidFileNamePart(storeMan, request.getParameter("de"), processName, processID)) {
                    s_logger.error("Invalid name for the M3 GC metrics file");
                    return;
                }
                // Produces "<storage dir><separator><hostPort>-<de>-<processName>-<processID>";
                // the caller appends the file suffix.
                StringBuilder storagePath = storeMan.computeStorageDir(request, Workflow.M3, Boolean.FALSE, Boolean.TRUE).append(storeMan.getStorageHandler().separator())
                        .append(LCFilter.getHostPort()).append("-").append(request.getParameter("de")).append("-").append(processName).append("-").append(processID);

                // Compute content of the metrics
                String timestamp = request.getParameter("ts");
                // The text before the first "T" becomes the date key and the text after it becomes
                // the line key. A null "ts" or one without a "T" throws here, and the catch below
                // logs the failure, so nothing is written.
                String[] timestamps = timestamp.split(T);
                // getGcKPI or getGcStatistics returning null throws here, before any file is
                // touched.
                StringBuilder gcMetrics = new StringBuilder(timestamps[1]).append(EQUALS).append(TP_PREFIX).append(gcResponse.getGcKPI().getThroughputPercentage()).append(SEMI_COLON)
                        .append(PAUSE_TIME_PREFIX).append(gcResponse.getGcKPI().getAveragePauseTime()).append(SEMI_COLON)
                        .append(OCR_PREFIX).append(gcResponse.getGcStatistics().getAvgAllocationRate());

                storeMetrics(storeMan, storagePath + GC_FILENAME_SUFFIX, timestamps[0], gcMetrics.toString());
            } else {
                s_logger.error("Host-port is null");
            }
        } catch (Exception e) {
            s_logger.error("Failed to write the GC metrics to the metrics file: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Writes one line of thread-state counts to the "-m3-thread-dump.txt" file. Unlike the GC
     * line, each entry ends with a semicolon.
     */
    public static void writeTDMetrics(HttpServletRequest request, FastThreadJSONResponse ftResponse, String processID, String processName) {
        try {
            if(ftResponse == null) return;
            final String hostPort = LCFilter.getHostPort();
            if(StringUtil.isValid(hostPort)){
                // Compute path of the M3 metrics file
                StoreMan storeMan = StoreMan.getInstance(request);
                if (!isValidFileNamePart(storeMan, request.getParameter("de"), processName, processID)) {
                    s_logger.error("Invalid name for the M3 TD metrics file");
                    return;
                }
                StringBuilder storagePath = storeMan.computeStorageDir(request, Workflow.M3, Boolean.FALSE, Boolean.TRUE).append(storeMan.getStorageHandler().separator())
                        .append(LCFilter.getHostPort()).append("-")
                        .append(request.getParameter("de")).append("-")
                        .append(processName).append("-")
                        .append(processID);

                // Compute content of the metrics
                String timestamp = request.getParameter("ts");
                String[] timestamps = timestamp.split(T);
                // Only the first report is used; an empty report list throws and is logged by the
                // catch below.
                ThreadDumpReport report = (ThreadDumpReport) ftResponse.getThreadDumpReport().get(0);
                StringBuilder builder = new StringBuilder(timestamps[1]).append(EQUALS);

                // Entries follow the order of getThreadStates. For example, RUNNABLE with 12
                // threads then WAITING with 3 gives "<time>=R:12;W:3;".
                for(ThreadsState threadState : report.getThreadStates()){
                    // A state that matches none of these cases adds nothing to the line.
                    switch (ThreadState.fromString(threadState.getThreadState())){
                    case RUNNABLE:
                        builder.append(RUNNABLE_PREFIX).append(threadState.getThreadCount()).append(SEMI_COLON);
                        break;
                    case WAITING:
                        builder.append(WAITING_PREFIX).append(threadState.getThreadCount()).append(SEMI_COLON);
                        break;
                    case TIMED_WAITING:
                        builder.append(TIMED_WAITING_PREFIX).append(threadState.getThreadCount()).append(SEMI_COLON);
                        break;
                    case BLOCKED:
                        builder.append(BLOCKED_PREFIX).append(threadState.getThreadCount()).append(SEMI_COLON);
                        break;
                    case NEW:
                        builder.append(NEW_PREFIX).append(threadState.getThreadCount()).append(SEMI_COLON);
                        break;
                    case IN_NATIVE:
                        builder.append(IN_NATIVE_PREFIX).append(threadState.getThreadCount()).append(SEMI_COLON);
                        break;
                    case TERMINATED:
                        builder.append(TERMINATED_PREFIX).append(threadState.getThreadCount()).append(SEMI_COLON);
                        break;
                    case UNABLE_DETERMINE:
                        builder.append(UNABLE_DETERMINE_PREFIX).append(threadState.getThreadCount()).append(SEMI_COLON);
                        break;
                    }
                }

                storeMetrics(storeMan, storagePath + TD_FILENAME_SUFFIX, timestamps[0], builder.toString());
            } else {
                s_logger.error("Host-port is null");
            }
        } catch (Exception e) {
            s_logger.error("Failed to write the TD metrics to the metrics file: " + ExceptionUtil.getDetails(e));
        }
    }


    /**
     * Writes "<time>=CPU:<cpu>;MEM:<memory>" to the "-macro-top.txt" file. For example, cpu 12.5
     * and memory 40.0 give "CPU:12.5;MEM:40.0".
     */
    public static void writeTopMetrics(HttpServletRequest request, float cpu, float memory, Long processID, String processName){
        try{
            final String hostPort = LCFilter.getHostPort();
            if(StringUtil.isValid(hostPort)){
                // Compute path of the M3 metrics file
                StoreMan storeMan = StoreMan.getInstance(request);
                // processID is a Long, so only the two string parts are checked.
                if (!isValidFileNamePart(storeMan, request.getParameter("de"), processName)) {
                    s_logger.error("Invalid name for the M3 top metrics file");
                    return;
                }
                StringBuilder storagePath = storeMan.computeStorageDir(request, Workflow.M3, Boolean.FALSE, Boolean.TRUE).append(storeMan.getStorageHandler().separator())
                        .append(hostPort).append("-")
                        .append(request.getParameter("de")).append("-")
                        .append(processName).append("-")
                        .append(processID);
                final String topFilepath = storagePath + TOP_FILENAME_SUFFIX;

                // Compute content of the metrics
                String timestamp = request.getParameter("ts");
                String[] timestamps = timestamp.split(T);
                StringBuilder topMetrics = new StringBuilder(timestamps[1]).append(EQUALS).append(CPU_PREFIX).append(cpu).append(SEMI_COLON)
                        .append(MEM_PREFIX).append(memory);

                storeMetrics(storeMan, topFilepath, timestamps[0], topMetrics.toString());
            } else {
                s_logger.error("Host-Port is null");
            }
        } catch (Exception e){
            s_logger.error("Failed to write the CPU & memory to the metrics file: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Returns false when any non-null part contains the storage separator, "/" or "\". Rejecting
     * these stops a part from adding directory levels to the built path. Null and empty parts
     * pass.
     */
    private static boolean isValidFileNamePart(StoreMan storeMan, String... parts) {
        String separator = String.valueOf(storeMan.getStorageHandler().separator());
        for (String part : parts) {
            if (part == null) continue;
            // The isEmpty guard matters because contains("") is true for every string; without it,
            // an empty separator would reject every part.
            if ((!separator.isEmpty() && part.contains(separator)) || part.contains("/") || part.contains("\\")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the "Date:<date>" header only when the file is new or has no entry for that date yet,
     * then always appends the metric. This keeps every metric line under its day's header. Each
     * call reads the existing file through readM3Metrics to find its date keys.
     */
    private static void storeMetrics(StoreMan storeMan, final String filepath, String date, String metric){
        // Check whether today's metrics exist or not? If not create and store. Else just append
        if(storeMan.doesFileExist(filepath)){
            Map<String, List<String>> runnableMetrics = storeMan.readM3Metrics(filepath);
            if(!runnableMetrics.keySet().contains(date)){
                storeMan.createOrAppend(filepath, Arrays.asList("Date:" + date));
            }
        } else {
            storeMan.createOrAppend(filepath, Arrays.asList("Date:" + date));
        }
        storeMan.createOrAppend(filepath, Arrays.asList(metric));
    }
}
