/*
 * Turns the diagnostic captures stored for a request (top, ps, df, vmstat, netstat, ping, kernel,
 * dmesg and access log files) into a YCrashResult. Most entry points build a fresh result and
 * ProblemPrinter, find the storage directory through StoreMan and the request, and call a do*
 * helper. Each helper checks that its file exists, reads its lines, picks a parser, runs an
 * analyzer, sets one field on the result and may add findings to the shared ProblemPrinter. Most
 * steps catch and log their own exceptions, so one bad file leaves only its own field unset. Dmesg
 * lines become HTML table rows, flagged when they fall within thirty minutes before the "ts"
 * request parameter.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.ycrash.analyzer.AccessLogAnalyzer;
import com.renvalor.ycrash.analyzer.DFAnalyzer;
import com.renvalor.ycrash.analyzer.NetstatAnalyzer;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.analyzer.VMStatAnalyzer;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.KernelData;
import com.renvalor.ycrash.entity.PingData;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.accesslog.AccessLog;
import com.renvalor.ycrash.entity.accesslog.analysis.AccessLogAnalysisResult;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.netstat.NetstatData;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.entity.ps.PSTable;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.entity.vmstat.VMStatData;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;
import com.renvalor.ycrash.parser.AccessLogParser;
import com.renvalor.ycrash.parser.DiskUsageParser;
import com.renvalor.ycrash.parser.DiskUsageParserFactory;
import com.renvalor.ycrash.parser.KernelParser;
import com.renvalor.ycrash.parser.NetstatParser;
import com.renvalor.ycrash.parser.PSParser;
import com.renvalor.ycrash.parser.PingParser;
import com.renvalor.ycrash.parser.TopParser;
import com.renvalor.ycrash.parser.TopParserFactory;
import com.renvalor.ycrash.parser.VMStatParser;
import com.renvalor.ycrash.report.NetworkHTMLBuilder;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static methods and constants, so no state is kept between calls; each call works on
 * the result and report it builds or is given.
 */
public class DeviceReportAnalyzer {

    private static final Logger s_logger = LogManager.getLogger(DeviceReportAnalyzer.class);
    /**
     * Milliseconds in a day: 1000 * 60 * 60 * 24 = 86,400,000, which fits in int arithmetic before
     * widening to long.
     */
    public static final long DAY = 1000 * 60 * 60 * 24;
    /**
     * Stored as the whole dmesg field when the dmesg file is absent or has no lines, so the report
     * still has content for that section.
     */
    public static final String DMESG_ERROR = "<p class=\"dmesg\">Dmesg was not captured!</p>";
    /**
     * Matched case-sensitively against each full dmesg line; a match adds a warning icon before
     * that line's message.
     */
    public static final String OUTOFMEMORY = "Out of memory";
    /**
     * Can be appended twice to one row, once for the thirty-minute window and once for an
     * out-of-memory match.
     */
    public static final String WARNING_ICON = "<img src=\"assets/yc-images/icon-warning4.svg\" class=\"icon icon-error\" alt=\"error-icon\"> ";
    /**
     * Used with GOOGLE_LEARN_LINK only when the ping header equals GOOGLE exactly and the ping
     * times fail validation.
     */
    public static final String GOOGLE_PING_ERROR = "Failed to connect with google.com. ";
    public static final String GOOGLE_LEARN_LINK = "<a class=\"color-green\" href=\"#learn-more\" rel=\"modal:open\">Learn More</a>";
    public static final String GOOGLE = "google.com";

    /**
     * Analyzes top output passed in as lines rather than read from storage, so no ps table is
     * available and null is passed to the analyzer. On any exception the result is still returned,
     * holding at least the new report.
     */
    public static YCrashResult analyzeTop(List<String> content, HttpServletRequest request) {
        YCrashResult result = new YCrashResult();
        try {
            ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
            result.setRcaReport(rcaReport);
            // The factory inspects the content to choose the parser that matches its layout.
            TopParser topParser = TopParserFactory.chooseParser(content);
            List<TopData> topDatas = topParser.parse(content);
            TopAnalysisResult topResult = TopAnalyzer.analyze(topDatas, null, rcaReport, request);
            result.setTopResult(topResult);
            // Runs after the top result is set; it catches its own failures, so a notes error
            // never removes the top result.
            writeCPUMemoryToNotes(request, topResult);
        } catch (Exception e) {
            s_logger.error("Failed to do top analysis, because: " + ExceptionUtil.getDetails(e));
        }
        return result;
    }

    /**
     * Looks up the top table row for the process id in the stored metadata and appends three
     * key=value lines (CPU, memory, osType) to the notes file. Any exception, such as a
     * non-numeric process id from Long.parseLong, is logged and nothing is written.
     */
    private static void writeCPUMemoryToNotes(HttpServletRequest request, TopAnalysisResult topResult) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            StringBuilder storageDir = storeMan.computeStorageDir(request, Workflow.RCA);
            MetaData metaData = storeMan.readMetaData(storageDir.toString());
            TaskTableRow row = topResult.getTable().get(Long.parseLong(metaData.getProcessId()));
            String notesDir = YCReceiverServlet.computeCrashRecordFilePath(storageDir, YCrashDataType.NOTES, request);
            storeMan.createOrAppend(notesDir, Arrays.asList("CPU=" + row.getCpu(), "memory=" + row.getMemory(), "osType=" + topResult.getTopDataType()));
        } catch (Exception e) {
            s_logger.error("Failed to write CPU and memory to notes.txt, because: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Unlike the other entry points there is no try block here, so any parser or analyzer
     * exception reaches the caller.
     */
    public static YCrashResult analyzeDF(List<String> content, HttpServletRequest request) {
        ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
        YCrashResult result = new YCrashResult();
        result.setRcaReport(rcaReport);
        DiskUsageParser diskUsageParser = DiskUsageParserFactory.chooseDiskUsageParser(content);
        List<DFData> dfDatas = diskUsageParser.parse(content);
        // The analyzer's returned list replaces the parsed one, and that list is what the result
        // keeps.
        dfDatas = DFAnalyzer.analyze(dfDatas, rcaReport, request);
        result.setDfDatas(dfDatas);
        return result;
    }

    /**
     * A fresh builder is passed, so the dmesg HTML starts empty. processDmesg needs a parseable
     * "ts" request parameter; if parsing fails the error is logged and the dmesg field stays
     * unset.
     */
    public static YCrashResult analyzeDmesg(List<String> contents, HttpServletRequest request) {
        YCrashResult result = new YCrashResult();

        try {
            ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
            result.setRcaReport(rcaReport);

            processDmesg(result, rcaReport, request, new StringBuilder(), contents);
        } catch (Exception e) {
            s_logger.error("Failed to analyze applog.txt, because: " + ExceptionUtil.getDetails(e));
        }
        return result;
    }

    /**
     * Parses the given ping lines and adds any ping problems to a new report; failures are logged
     * and the partly filled result is returned.
     */
    public static YCrashResult analyzePing(List<String> contents, HttpServletRequest request) {
        YCrashResult result = new YCrashResult();

        try {
            ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
            result.setRcaReport(rcaReport);

            processPing(result, rcaReport, request, contents);
        } catch (Exception e) {
            s_logger.error("Failed to analyze applog.txt, because: " + ExceptionUtil.getDetails(e));
        }
        return result;
    }

    /**
     * Attaches a new ProblemPrinter to the caller's result so findings from every step collect in
     * one report, in the order df, top, netstat with ping, then kernel with dmesg; the vmstat step
     * adds no report items. Each helper catches its own exceptions, so the outer catch mainly
     * covers the StoreMan and storage directory lookup.
     */
    public static YCrashResult processDeviceArtifacts(HttpServletRequest request, YCrashResult result) throws IOException, ServletException {
        try {
            ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
            result.setRcaReport(rcaReport);

            StoreMan storeMan = StoreMan.getInstance(request);
            String storagePath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
            // Kept on the result so later code can find the same directory without recomputing it.
            result.setStoragePath(storagePath);

            doDFAnalysis(result, rcaReport, storagePath, request);

            doVMStatAnalysis(storeMan, result, storagePath);

            doTopAnalysis(result, rcaReport, storagePath, request);

            doNetstatAnalysis(result, rcaReport, storagePath, request);

            doKernelAnalysis(result, rcaReport, storagePath, request);

        } catch (Exception e) {
            s_logger.error("Failed to process yc report request: " + ExceptionUtil.getDetails(e));
        }
        return result;
    }

    /**
     * Returns null only when setup fails; a missing top file still gives a result, with a null top
     * result.
     */
    public static YCrashResult doTopAnalysis(HttpServletRequest request, Workflow workflow) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            YCrashResult result = new YCrashResult();
            ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
            result.setRcaReport(rcaReport);
            String dirPath = storeMan.computeStorageDir(request, workflow).toString();
            doTopAnalysis(result, rcaReport, dirPath, request);
            return result;
        } catch (Exception e) {
            s_logger.error("Failed to do doTopAnalysis: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * The ps file is optional and is read before top; when it is absent the analyzer receives a
     * null PSTable.
     */
    public static void doTopAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            if (storeMan.doesFileExist(dirPath + YCrashDataType.TOP.fileName())) {

                PSTable psData = null;
                if (storeMan.doesFileExist(dirPath + YCrashDataType.PS.fileName())) {
                    List<String> psContent = storeMan.read(dirPath + YCrashDataType.PS.fileName());
                    psData = PSParser.parse(psContent);
                }

                List<String> content = storeMan.read(dirPath + YCrashDataType.TOP.fileName());
                TopParser topParser = TopParserFactory.chooseParser(content);
                List<TopData> topDatas = topParser.parse(content);
                TopAnalysisResult topResult = TopAnalyzer.analyze(topDatas, psData, rcaReport, request);
                result.setTopResult(topResult);

            } else {
                // Cleared explicitly so a reused result does not keep top data from an earlier
                // run.
                result.setTopResult(null);
            }
        } catch (Exception e) {
            s_logger.error("Failed to do top analysis, because: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Dmesg is read in both branches; only the kernel field depends on the kernel file and is set
     * to null when that file is missing.
     */
    public static void doKernelAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            if (storeMan.doesFileExist(dirPath + YCrashDataType.KERNEL.fileName())) {
                List<String> content = storeMan.read(dirPath + YCrashDataType.KERNEL.fileName());
                processKernel(result, content);
                readDmesg(result, rcaReport, dirPath, request);
            } else {
                readDmesg(result, rcaReport, dirPath, request);
                result.setKernel(null);
            }
        } catch (Exception e) {
            s_logger.error("Failed to do kernel analysis, because: " + ExceptionUtil.getDetails(e));
        }
    }

    private static void processKernel(YCrashResult result, List<String> content) {
        KernelData kernelData = KernelParser.parse(content);
        result.setKernel(kernelData);
    }

    /**
     * The report is attached after the analysis, but it is the same object the helpers filled, so
     * its items are kept.
     */
    public static YCrashResult doKernelAnalysis(HttpServletRequest request, Workflow workflow) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            YCrashResult result = new YCrashResult();
            ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
            String dirPath = storeMan.computeStorageDir(request, workflow).toString();
            doKernelAnalysis(result, rcaReport, dirPath, request);
            result.setRcaReport(rcaReport);
            return result;
        } catch (Exception e) {
            s_logger.error("Failed to do doTopAnalysis: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Also runs ping analysis, because doNetstatAnalysis calls doPingDataAnalysis.
     */
    public static YCrashResult doNetStatAnalysis(HttpServletRequest request, Workflow workflow) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            YCrashResult result = new YCrashResult();
            ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
            String dirPath = storeMan.computeStorageDir(request, workflow).toString();
            doNetstatAnalysis(result, rcaReport, dirPath, request);
            result.setRcaReport(rcaReport);
            return result;
        } catch (Exception e) {
            s_logger.error("Failed to do doTopAnalysis: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Always uses the RCA workflow directory and also runs top analysis. The ProblemPrinter passed
     * to the top step is not attached to this result, so top findings added here are not kept; the
     * result has no report.
     */
    public static YCrashResult doVMStatAnalysis(HttpServletRequest request) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            YCrashResult result = new YCrashResult();
            String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
            doVMStatAnalysis(storeMan, result, dirPath);
            doTopAnalysis(result, new ProblemPrinter(true), dirPath, request);
            return result;
        } catch (Exception e) {
            s_logger.error("Failed to do doVMStatAnalysis: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Returns a result with no report, since access log analysis adds no report items.
     */
    public static YCrashResult doAccessLogAnalysis(HttpServletRequest request, Workflow workflow) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            YCrashResult result = new YCrashResult();
            String dirPath = storeMan.computeStorageDir(request, workflow).toString();
            doAccessLogAnalysis(storeMan, result, dirPath);
            return result;
        } catch (Exception e) {
            s_logger.error("Failed to do doVMStatAnalysis: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * A missing file or a null parse result returns quietly and leaves the access log field unset.
     */
    public static void doAccessLogAnalysis(StoreMan storeMan, YCrashResult result, String dirPath) {
        try {
            if (!storeMan.doesFileExist(dirPath + YCrashDataType.ACCESS_LOG.fileName())) return;
            List<String> content = storeMan.read(dirPath + YCrashDataType.ACCESS_LOG.fileName());
            AccessLog accessLogData = AccessLogParser.parse(content);
            if (accessLogData != null) {
                AccessLogAnalysisResult accessLogAnalysisResult = AccessLogAnalyzer.analyze(accessLogData);
                result.setAccessLogAnalysisResult(accessLogAnalysisResult);
            }
        } catch (Exception e) {
            s_logger.error("Failed to do accesslog analysis, because: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Same pattern as the access log step: a missing file or a null parse leaves the vmstat field
     * unset, and no report is touched.
     */
    public static void doVMStatAnalysis(StoreMan storeMan, YCrashResult result, String dirPath) {
        try {
            if (!storeMan.doesFileExist(dirPath + YCrashDataType.VMSTAT.fileName())) return;
            List<String> content = storeMan.read(dirPath + YCrashDataType.VMSTAT.fileName());
            VMStatData data = VMStatParser.parse(content);
            if (data != null) {
                VMStatAnalysisResult vmStatResult = VMStatAnalyzer.analyze(data);
                result.setVmStatResult(vmStatResult);
            }

        } catch (Exception e) {
            s_logger.error("Failed to do VMStatAnalysis, because: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * A missing dmesg file stores DMESG_ERROR instead of leaving the field null, and adds no
     * report item.
     */
    public static void readDmesg(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
        try {
            StringBuilder builder = new StringBuilder();
            StoreMan storeMan = StoreMan.getInstance(request);

            if (!storeMan.doesFileExist(dirPath + YCrashDataType.DMESG.fileName())) {
                builder.append(DMESG_ERROR);
                result.setDmesg(builder.toString());
                return;
            }

            List<String> content = storeMan.read(dirPath + YCrashDataType.DMESG.fileName());
            processDmesg(result, rcaReport, request, builder, content);
        } catch (Exception e) {
            s_logger.error("Failed to read dmesg.txt, because: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Builds one HTML table row per dmesg line and adds at most one dmesg item to the report. The
     * "ts" parameter is parsed first, in the form yyyy-MM-dd'T'HH-mm-ss with hyphens in the time
     * part, so even empty content needs a valid timestamp; a missing or malformed value throws
     * before anything is set.
     */
    private static void processDmesg(YCrashResult result, ProblemPrinter rcaReport, HttpServletRequest request, StringBuilder builder, List<String> content) throws ParseException {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
        Date incidentDate = format.parse(request.getParameter("ts"));

        Date thirtyMinBefore = new Date();
        // The window starts 30 * 60 * 1000 = 1,800,000 ms before the incident time.
        thirtyMinBefore.setTime(incidentDate.getTime() - (30 * 60 * 1000));
        if (content == null || content.isEmpty()) {
            builder.append(DMESG_ERROR);
            result.setDmesg(builder.toString());
            return;
        }

        // Starts true and is cleared after the first match, so many lines inside the window still
        // yield a single report item.
        boolean isProblemAdded = true;
        for (String dmesg : content) {
            // A line shaped "[<timestamp>] message" splits into "[<timestamp>" and " message". The
            // timestamp cell adds the "]" back, and only the text between the first and second "]"
            // is shown as the message. A line with no "]" gets an empty timestamp cell and shows
            // the whole line.
            String[] dmesgContent = dmesg.split("]");
            builder.append("<tr class=\"item\">")
                    .append("<td class=\"dmesg\">")
                    .append(dmesgContent.length > 1 ? SecurityUtil.forHtmlContent(dmesgContent[0] + "]") : "")
                    .append("</td><td>");

            // Serves as an out-parameter through which isBetweenThrityMin returns the minute gap
            // along with its boolean.
            AtomicInteger minDifference = new AtomicInteger(0);
            // For a line without "]", the whole line is passed as the timestamp; it normally fails
            // to parse, which gives false.
            boolean isBetweenThrityMin = isBetweenThrityMin(incidentDate, thirtyMinBefore, dmesgContent[0], minDifference);
            if (isBetweenThrityMin) {
                builder.append(WARNING_ICON);

                if (isProblemAdded) {
                    RCAReportItemFactoryYC.buildDmesgItem(rcaReport, ReportURL.kernel.get(request));
                    isProblemAdded = false;
                }
            }

            // Checked on the whole line, so a match anywhere, even inside the timestamp part, adds
            // the icon.
            if (dmesg.contains(OUTOFMEMORY)) {
                builder.append(WARNING_ICON);
            }
            // The message text goes through SecurityUtil.forHtmlContent before it is appended to
            // the HTML.
            builder.append(SecurityUtil.forHtmlContent(dmesgContent.length > 1 ? dmesgContent[1] : dmesgContent[0]));

            if (isBetweenThrityMin) {
                // Uses the minute gap set during the window check; integer division drops any part
                // minute.
                builder.append("<p class=\"color-red\">Kernel reported this issue " + minDifference.get() + " minutes before the data was captured.</p>");
            }

            builder.append("</td>").append("</tr>");
        }

        result.setDmesg(builder.toString());
    }

    /**
     * Strips every "[" and parses the rest with "EEE MMM dd HH:mm:ss yyyy" in the default locale.
     * Both bounds are exclusive. The minute gap is set even when the result is false: with an
     * incident at 10:30, a 10:12 entry gives 18 and true, while a 09:45 entry gives 45 and false.
     * An entry after the incident gives a negative gap. If parsing fails the error is logged,
     * false is returned and the gap stays at its prior value.
     */
    protected static boolean isBetweenThrityMin(Date incidentTime, Date thirtyMinBefore, String dmesg, AtomicInteger minDifference) {
        try {
            String dmesgDates = dmesg.replace("[", "");
            DateFormat format1 = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");
            Date dmesgDate = format1.parse(dmesgDates);

            minDifference.set((int) ((incidentTime.getTime() - dmesgDate.getTime()) / 1000 / 60));
            return dmesgDate.after(thirtyMinBefore) && dmesgDate.before(incidentTime);
        } catch (Exception e) {
            s_logger.error("Failed to get compare dmesg time, because: " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    /**
     * Always reads from the RCA workflow directory; returns null only when setup fails.
     */
    public static YCrashResult doDFAnalysis(HttpServletRequest request) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            YCrashResult result = new YCrashResult();
            ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
            result.setRcaReport(rcaReport);
            String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
            doDFAnalysis(result, rcaReport, dirPath, request);
            return result;
        } catch (Exception e) {
            s_logger.error("Failed to do doDFAnalysis: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * A missing df file sets the df list to null explicitly, so a reused result is cleared.
     */
    public static void doDFAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            if (storeMan.doesFileExist(dirPath + YCrashDataType.DF.fileName())) {
                List<String> content = storeMan.read(dirPath + YCrashDataType.DF.fileName());
                DiskUsageParser diskUsageParser = DiskUsageParserFactory.chooseDiskUsageParser(content);
                List<DFData> dfDatas = diskUsageParser.parse(content);
                dfDatas = DFAnalyzer.analyze(dfDatas, rcaReport, request);
                result.setDfDatas(dfDatas);
            } else {
                result.setDfDatas(null);
            }

        } catch (Exception e) {
            s_logger.error("Failed to do DFAnalysis, because: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Ping analysis runs even when the netstat file is missing. Because both calls share one try,
     * a netstat parse or analysis exception skips the ping step.
     */
    public static void doNetstatAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            if (storeMan.doesFileExist(dirPath + YCrashDataType.NETSTAT.fileName())) {
                List<String> content = storeMan.read(dirPath + YCrashDataType.NETSTAT.fileName());
                NetstatData netstatData = NetstatParser.parse(content);
                NetstatAnalysisResult netstatAnalysisResult = NetstatAnalyzer.analyze(netstatData);
                result.setNetstatResult(netstatAnalysisResult);
            }
            doPingDataAnalysis(result, rcaReport, dirPath, request);

        } catch (Exception e) {
            s_logger.error("Failed to read netstat analysis data, because: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Does nothing when the ping file is absent, leaving the ping field unset.
     */
    public static void doPingDataAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            if (storeMan.doesFileExist(dirPath + YCrashDataType.PING.fileName())) {
                List<String> pingContent = storeMan.read(dirPath + YCrashDataType.PING.fileName());
                processPing(result, rcaReport, request, pingContent);
            }
        } catch (Exception e) {
            s_logger.error("Failed to read ping data, because: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * findBreachedRecords runs before the ping data is stored, so the stored object already
     * carries the report item counters.
     */
    private static void processPing(YCrashResult result, ProblemPrinter rcaReport, HttpServletRequest request, List<String> pingContent) {
        PingData pingData = PingParser.parse(pingContent);
        findBreachedRecords(pingData, rcaReport, request);
        result.setPing(pingData);
    }

    /**
     * Uses one of two cases. If the header equals "google.com" exactly and NetworkHTMLBuilder
     * rejects the ping times, a single fixed item with the learn link is added. Otherwise one item
     * is added per entry in the ping error list, even for a google.com header whose times pass
     * validation. Exceptions, such as a null pingData, are logged and leave the counters unset.
     */
    public static void findBreachedRecords(PingData pingData, ProblemPrinter rcaReport, HttpServletRequest request) {
        try {
            List<Integer> errorCounter = new ArrayList<>();
            if (pingData.getHeader() != null && pingData.getHeader().equals(GOOGLE) && !NetworkHTMLBuilder.isValidPingData(pingData.getTimes())) {
                ProblemCountDescription rcaReportItem = RCAReportItemFactoryYC.buildPingItem(rcaReport, ReportURL.netStat.get(request), GOOGLE_PING_ERROR, GOOGLE_LEARN_LINK);
                errorCounter.add(rcaReportItem.getCounter());
            } else {
                for (String error : pingData.getPingErrors()) {
                    ProblemCountDescription rcaReportItem = RCAReportItemFactoryYC.buildPingItem(rcaReport, ReportURL.netStat.get(request), error, "");
                    errorCounter.add(rcaReportItem.getCounter());
                }
            }

            // Counters are stored in the order the items were added, one per report item built
            // above; the list is empty when there are no errors.
            pingData.setRcaReportPingItems(errorCounter);
        } catch (Exception e) {
            s_logger.error("Failed to read ping data, because: " + ExceptionUtil.getDetails(e));
        }
    }
}
