/*
 * Builds the HTML fragments and display strings for the RCA report page. The application summary
 * comes from a ProblemPrinter's problem and warning maps. The device summary comes from stored
 * DeviceRCA JSON lines when that file exists, and otherwise from DeviceReportAnalyzer. Each
 * builder fills a caller-supplied AtomicInteger with the number of issues it rendered. The
 * remaining helpers read MetaData, notes or the top table to produce labels, CPU and memory
 * figures, and a time string. Most of them swallow exceptions and return a placeholder such as "No
 * data", "n/a" or the empty string.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.DeviceRCA;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.orchestrator.DeviceReportAnalyzer;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.report.DashboardCompareReportHTMLBuilder;
import com.renvalor.ycrash.report.M3LandingPageHTMLBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RCAHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(RCAHTMLBuilder.class);
    public static final String NO_CONTENT = "";
    public static final String NO_CONTENT_HYPHEN = "-";
    public static final String NO_APP_ISSUES = "No Major Application Issues are Found!";
    public static final String NO_DEVICE_ISSUES = "No Major Device Issues are Found!";
    public static final String TIME_PREFIX = "0";
    public static final String COLON = ":";
    public static final String NO_DATA = "No data";
    public static final String EMPTY_STRING = "";
    public static final String N_A = "n/a";

    /**
     * Returns false when there is no result, no RCA report, or both the problem and warning maps
     * are empty. Any exception, such as a null map, is logged and also yields false.
     */
    public static boolean isAppSummaryPresent(final YCrashResult ycResult) {
        try {
            if(ycResult == null || ycResult.getRcaReport() == null) return Boolean.FALSE;
            else if(ycResult.getRcaReport().getProblemCountMap().size() == 0 && ycResult.getRcaReport().getWarningCountMap().size() == 0) return Boolean.FALSE;
            return Boolean.TRUE;
        }
        catch(Exception e) {
            s_logger.error("Failed to build isAppSummaryPresent(): " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Sums the list sizes across all effects. For example, two effects with 2 and 3 descriptions
     * give 5. A null or empty map gives 0.
     */
    public static int getIssuesCount(Map<Pattern.Effect, List<ProblemCountDescription>> issues) {
        int count = 0;
        if(issues == null || issues.size() == 0) return 0;
        for(Map.Entry<Pattern.Effect, List<ProblemCountDescription>> issue : issues.entrySet()) {
            count += issue.getValue().size();
        }
        return count;
    }

    /**
     * Appends the problem summary and then the warning summary. It then passes the text through
     * replaceLastStringOccurance with NO_CONTENT so the final "<hr/>" separator is removed.
     */
    public static String buildAppSummary(final YCrashResult ycResult) {
        try {
            if(!isAppSummaryPresent(ycResult)) {
                return "<li>" + NO_APP_ISSUES + "</li>";
            }
            ProblemPrinter rcaReport = ycResult.getRcaReport();
            StringBuilder builder = new StringBuilder();
            StringBuilder problemContent = rcaReport.buildAppProblemSummary();
            if(problemContent != null) {
                builder.append(problemContent);
            }
            StringBuilder warningContent = rcaReport.buildAppWarningSummary();
            if(warningContent != null) {
                builder.append(warningContent);
            }
            String content = builder.toString();
            return TextUtil.replaceLastStringOccurance(content, "<hr/>", NO_CONTENT);
        }
        catch(Exception e) {
            s_logger.error("Build RCA Summary: " + ExceptionUtil.getDetails(e));
        }
        return NO_CONTENT;
    }

    /**
     * This overload loads the application artifacts itself from the request and also reports a
     * count. In the no-issues case, or when an exception occurs, problemCount is left untouched,
     * so callers should start it at 0.
     */
    public static String buildAppSummary(final HttpServletRequest request, AtomicInteger problemCount) {
        try {
            final YCrashResult ycResult = ReportBuilder.processAppArtifacts(request);
            if(!isAppSummaryPresent(ycResult)) {
                return "<li>" + NO_APP_ISSUES + "</li>";
            }
            ProblemPrinter rcaReport = ycResult.getRcaReport();
            StringBuilder builder = new StringBuilder();
            StringBuilder problemContent = rcaReport.buildAppProblemSummary();
            if(problemContent != null) {
                builder.append(problemContent);
            }
            StringBuilder warningContent = rcaReport.buildAppWarningSummary();
            if(warningContent != null) {
                builder.append(warningContent);
            }
            // The count comes from the maps, not from the rendered HTML. For example, 2 problems
            // and 1 warning set it to 3.
            problemCount.set(getIssuesCount(rcaReport.getProblemCountMap()) + getIssuesCount(rcaReport.getWarningCountMap()));
            String content = builder.toString();
            return TextUtil.replaceLastStringOccurance(content, "<hr/>", NO_CONTENT);
        }
        catch(Exception e) {
            s_logger.error("Build RCA Summary: " + ExceptionUtil.getDetails(e));
        }
        return NO_CONTENT;
    }

    /**
     * This mirrors isAppSummaryPresent but checks the device problem and warning maps.
     */
    public static boolean isDeviceSummaryPresent(final YCrashResult ycResult) {
        try {
            if(ycResult == null || ycResult.getRcaReport() == null) return Boolean.FALSE;
            else if(ycResult.getRcaReport().getDeviceProblemCountMap().size() == 0 && ycResult.getRcaReport().getDeviceWarningCountMap().size() == 0) return Boolean.FALSE;
            return Boolean.TRUE;
        }
        catch(Exception e) {
            s_logger.error("Failed to build isAppSummaryPresent(): " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Used when no stored RCA file exists. DeviceReportAnalyzer must run first, because it is what
     * fills the device maps on ycResult's RCA report that the check and the rendering read.
     */
    public static String buildOldReportDeviceSummary(final HttpServletRequest request, final YCrashResult ycResult, AtomicInteger problemCount) {
        try {
            DeviceReportAnalyzer.processDeviceArtifacts(request, ycResult);
            if(!isDeviceSummaryPresent(ycResult)) {
                return "<li>" + NO_DEVICE_ISSUES + "</li>";
            }
            ProblemPrinter rcaReport = ycResult.getRcaReport();
            StringBuilder builder = new StringBuilder();
            StringBuilder problemContent = rcaReport.buildDeviceProblemSummary();
            if(problemContent != null) {
                builder.append(problemContent);
            }
            StringBuilder warningContent = rcaReport.buildDeviceWarningSummary();
            if(warningContent != null) {
                builder.append(warningContent);
            }
            problemCount.set(getIssuesCount(rcaReport.getDeviceProblemCountMap()) + getIssuesCount(rcaReport.getDeviceWarningCountMap()));
            return builder.toString();
        }
        catch(Exception e) {
            s_logger.error("Build RCA Summary: " + ExceptionUtil.getDetails(e));
        }
        return NO_CONTENT;
    }

    /**
     * Sets ycResult's storage path as a side effect, which timeFromStoragePath later relies on. If
     * the crash-record RCA file exists, each non-blank line is parsed as one DeviceRCA JSON
     * object. Otherwise the old analyzer path is used.
     */
    public static String buildDeviceSummary(final HttpServletRequest request, final YCrashResult ycResult, AtomicInteger problemCount) {
        try {
            String problemStatements = null;
            final StoreMan storeMan = StoreMan.getInstance(request);
            final StringBuilder storageDir = storeMan.computeStorageDir(request, Workflow.RCA);
            final String storageFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageDir, YCrashDataType.RCA, request);
            // This is set before the file check so that it holds on both branches.
            ycResult.setStoragePath(storageDir.toString());
            if(storeMan.doesFileExist(storageFilePath)) {
                List<String> contents = storeMan.read(storageFilePath);
                if(contents == null || contents.size() == 0){
                    return "<li>" + NO_DEVICE_ISSUES + "</li>";
                }
                StringBuilder builder = new StringBuilder();
                //we need to handle multiple RCAs..
                for(String content : contents) {
                    if(!StringUtil.isValid(content)) continue;
                    DeviceRCA rca = (new Gson()).fromJson(content, DeviceRCA.class);
                    // Danger statements are appended before warnings for each record. Because
                    // problemCount is incremented per statement, counts accumulate across all
                    // records in the file.
                    buildSummary(builder, rca.getDangerStatements(), Severity.DANGER, problemCount);
                    buildSummary(builder, rca.getWarningStatements(), Severity.WARNING, problemCount);
                }
                problemStatements = builder.toString();
                // An empty builder has length 0, while even one rendered statement adds more than
                // 10 characters of list markup. So this threshold treats "no statements in any
                // record" as no issues.
                if(problemStatements.length() < 10) {
                    return "<li>" + NO_DEVICE_ISSUES + "</li>";
                }
            }
            else {
                problemStatements = buildOldReportDeviceSummary(request, ycResult, problemCount);
            }
            return TextUtil.replaceLastStringOccurance(problemStatements, "<hr/>", NO_CONTENT);
        }
        catch(Exception e) {
            s_logger.error("Build RCA Summary: " + ExceptionUtil.getDetails(e));
        }
        return NO_CONTENT;
    }

    /**
     * Every statement, whatever its severity, is rendered with the "issue-warning" class and
     * increments the counter by one.
     */
    private static void buildSummary(StringBuilder builder, List<String> summary, Severity severity, AtomicInteger problemCount) {
        if(summary == null || summary.size() == 0) return;
        for(String statement : summary) {
            builder.append("<li class=\"issue-warning\"> ").append("<p>").append(statement).append("</p>").append("</li>");
            problemCount.incrementAndGet();
        }
    }

    /**
     * Without top data, the value comes from the notes. With top data, the row is looked up in the
     * top table by the metadata process id parsed as a long. A non-numeric id, a missing row or
     * null notes is logged and gives 0.
     */
    public static float getCPUPercentage(final YCrashResult ycResult) {
        try {
            if(ycResult.getTopResult() == null) {
                return ycResult.getNotes().getCPU();
            }
            else if(ycResult.getMetaData() == null || ycResult.getTopResult() == null) return 0.0f;
            return ((TaskTableRow) ycResult.getTopResult().getTable().get(Long.parseLong(ycResult.getMetaData().getProcessId()))).getCpu();
        }
        catch(Exception e) {
            s_logger.error("Failed to build CPU percentage: " + ExceptionUtil.getDetails(e));
        }
        return 0f;
    }

    /**
     * This uses the same lookup as getCPUPercentage but reads the memory column.
     */
    public static float getMemoryPercentage(final YCrashResult ycResult) {
        try {
            if(ycResult.getTopResult() == null) {
                return ycResult.getNotes().getMemory();
            }
            else if(ycResult.getMetaData() == null || ycResult.getTopResult() == null) return 0.0f;
            return ((TaskTableRow) ycResult.getTopResult().getTable().get(Long.parseLong(ycResult.getMetaData().getProcessId()))).getMemory();
        }
        catch(Exception e) {
            s_logger.error("Failed to build memory percentage: " + ExceptionUtil.getDetails(e));
        }
        return 0f;
    }
    /**
     * Unlike the percentage variant, this treats the memory value as a byte count and formats it
     * with BytesFormatter. Missing metadata or any failure returns
     * DashboardCompareReportHTMLBuilder's NO_DATA_CELL text.
     */
    public static String getWinMemoryPercentage(final YCrashResult ycResult) {
        try {
            if(ycResult.getTopResult() == null) {
                return BytesFormatter.toStringInputInBytes(ycResult.getNotes().getMemory().longValue());
            }
            else if(ycResult.getMetaData() == null || ycResult.getTopResult() == null) return DashboardCompareReportHTMLBuilder.NO_DATA_CELL.toString();
            return BytesFormatter.toStringInputInBytes((long) ((TaskTableRow) ycResult.getTopResult().getTable().get(Long.parseLong(ycResult.getMetaData().getProcessId()))).getMemory());
        }
        catch(Exception e) {
            s_logger.error("Failed to build memory percentage: " + ExceptionUtil.getDetails(e));
        }
        return DashboardCompareReportHTMLBuilder.NO_DATA_CELL.toString();
    }

    /**
     * Starts from the request's "de" parameter and replaces it with the metadata host name when
     * that is valid. The result can be null if neither is present. An exception, such as a null
     * result, gives "n/a".
     */
    public static String deviceName(final YCrashResult result, final HttpServletRequest request) {
        try {
            String deviceName = request.getParameter("de");
            if(result.getMetaData() != null) {
                deviceName = StringUtil.isValid(result.getMetaData().getHostName()) ? result.getMetaData().getHostName() : deviceName;
            }
            return deviceName;
        }
        catch(Exception e) {}
        return new String(N_A);
    }

    /**
     * Starts from the "app" request parameter and overrides it with a valid metadata app name.
     */
    public static String appName(final YCrashResult result, final HttpServletRequest request) {
        try {
            String deviceName = request.getParameter("app");
            if(result.getMetaData() != null) {
                deviceName = StringUtil.isValid(result.getMetaData().getAppName()) ? result.getMetaData().getAppName() : deviceName;
            }
            return deviceName;
        }
        catch(Exception e) {}
        return new String(N_A);
    }

    public static String javaVersion(final YCrashResult result) {
        try {
            if(result.getMetaData() == null) return NO_DATA;
            // Strips the literal "java version " text from the stored value.
            return StringUtil.isValid(result.getMetaData().getJavaVersion()) ? result.getMetaData().getJavaVersion().replace("java version ", RCAHTMLBuilder.EMPTY_STRING) : NO_DATA;
        }
        catch(Exception e) {}
        return NO_DATA;
    }

    public static String whoami(final YCrashResult result) {
        try {
            if(result.getMetaData() == null) return NO_DATA;
            return StringUtil.isValid(result.getMetaData().getWhoami()) ? result.getMetaData().getWhoami() : NO_DATA;
        }
        catch(Exception e) {}
        return NO_DATA;
    }

    public static String osVersion(final YCrashResult result) {
        try {
            if(result.getMetaData() == null) return NO_DATA;
            // Strips the literal "OS Name: " text from the stored value.
            return StringUtil.isValid(result.getMetaData().getOSVersion()) ? result.getMetaData().getOSVersion().replace("OS Name: ", RCAHTMLBuilder.EMPTY_STRING) : NO_DATA;
        }
        catch(Exception e) {}
        return NO_DATA;
    }

    public static String buildM3Hyperlink(final YCrashResult result, final HttpServletRequest request) {
        StringBuilder builder = new StringBuilder();
        try {
            final MetaData metadata = result.getMetaData();
            // The whole anchor string is built before append, so if any part throws, the builder
            // stays empty and the method returns the empty string. JVM joins the "de" parameter
            // and the process id with "-". ts joins getTimeStamp(180, false) and getTimeStamp(0,
            // false) with "to".
            builder.append("<a class=\"info-link hyperlink has-overflow-tooltip\" href=\"yc-m3-action-history.jsp?app=" + encodeParam(metadata.getAppName()) + "&JVM=" + encodeParam(request.getParameter("de")) + "-" + encodeParam(metadata.getProcessId()) + "&ts=" + encodeParam(M3LandingPageHTMLBuilder.getTimeStamp(180, Boolean.FALSE) + "to" + M3LandingPageHTMLBuilder.getTimeStamp(0, Boolean.FALSE)) + "\" target=\"_blank\">" + "live" + "</a>");
            return builder.toString();
        }
        catch(Exception e){}
        return builder.toString();
    }

    private static String encodeParam(final String value) throws UnsupportedEncodingException {
        // String.valueOf turns a null value into the text "null" before encoding, so a missing
        // parameter never throws here.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Prefers the metadata timestamp. A blank timestamp, or any exception such as null metadata or
     * a malformed value, falls back to the date and time derived from the storage path.
     */
    public static String time(final StoreMan storeMan, final YCrashResult result) {
        try {
            if(StringUtil.isValid(result.getMetaData().getTimeStamp())) {
                return formatTime(result.getMetaData().getTimeStamp());
            }
            return timeFromStoragePath(storeMan, result);
        }
        catch(Exception e) {
            return timeFromStoragePath(storeMan, result);
        }
    }

    /**
     * Expects a date part and a time part joined by "T". The date part is split on "-", the second
     * field is the month number and the third is the day. Hyphens in the time part become colons.
     * A month field of 3 selects index 2, the third short month name in the default locale. An
     * input without "T" throws, which time() catches.
     */
    public static String formatTime(final String timeStamp) {
        final String[] timeDate = timeStamp.split("T");
        final String[] date = timeDate[0].split("-");
        StringBuilder formateTime = new StringBuilder();
        formateTime.append(timeDate[1].replace("-", COLON)).append(" ").append(new DateFormatSymbols().getShortMonths()[Integer.valueOf(date[1]) - 1] + "' " + date[2]);
        return formateTime.toString();
    }

    private static String timeFromStoragePath(final StoreMan storeMan, final YCrashResult result) {
        try {
            String storagePath = result.getStoragePath();
            WhereWhenWho www = storeMan.generateWWW(storagePath, false);
            StringBuilder timeBuilder = new StringBuilder();
            String[] ts = www.ts.split("-");
            // Each of the three hyphen-separated time fields is padded with a leading zero when it
            // has only one character, so "9-5-30" becomes "09:05:30". The short month name and the
            // day follow.
            timeBuilder.append(ts[0].length() > 1 ? ts[0] : RCAHTMLBuilder.TIME_PREFIX + ts[0]).append(RCAHTMLBuilder.COLON).append(ts[1].length() > 1 ? ts[1] : RCAHTMLBuilder.TIME_PREFIX + ts[1]).append(RCAHTMLBuilder.COLON).append(ts[2].length() > 1 ? ts[2] : RCAHTMLBuilder.TIME_PREFIX + ts[2]).append(" ").append(new DateFormatSymbols().getShortMonths()[Integer.valueOf(www.mm) - 1] + "' " + www.dd);
            return timeBuilder.toString();
        }
        catch(Exception e) {}
        return RCAHTMLBuilder.N_A;
    }

    /**
     * Returns only the short month and the day from the storage path, or the empty string on any
     * failure.
     */
    public static String date(final StoreMan storeMan, final YCrashResult result) {
        try {
            String storagePath = result.getStoragePath();
            WhereWhenWho www = storeMan.generateWWW(storagePath, false);
            return new DateFormatSymbols().getShortMonths()[Integer.valueOf(www.mm) - 1] + "' " + www.dd;
        }
        catch(Exception e) {}
        return EMPTY_STRING;
    }
}
