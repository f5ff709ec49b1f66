/*
 * Answers an RCA report request with one JSON object, or with the error page name "yc-error.jsp"
 * when the report cannot be produced. doGet and doPost both delegate to the static doProcess. It
 * first checks that the RCA storage folder exists. It then loads metadata and notes through
 * ReportBuilder and asks RCAHTMLBuilder for the application and device issue HTML, header fields
 * and CPU and memory figures. The AtomicInteger counters act as output parameters that the builder
 * methods fill in.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.common.entity.OSType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.m3.M3ActionReasons;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class RCABuilderServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(RCABuilderServlet.class);
    public void doGet(final HttpServletRequest request,
            final HttpServletResponse response) throws IOException,
            ServletException {
        doProcess(request, response);
    }
    public void doPost(final HttpServletRequest request,
            final HttpServletResponse response) throws IOException,
            ServletException {
        doProcess(request, response);
    }
    @SuppressWarnings("unchecked")
    public static void doProcess(final HttpServletRequest request,
            final HttpServletResponse response) throws IOException,
    ServletException {
        // Any exception in the steps below, including one from a null notes object at the M3
        // check, falls to the outer catch. The client then gets only the error page name, and the
        // message is stored in the session.
        try {
            final StoreMan storeMan = StoreMan.getInstance(request);
            final String rcaFilepath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
            if(!StringUtil.isValid(rcaFilepath) || !storeMan.getStorageHandler().doesFolderExist(rcaFilepath)) {
                UserErrorUtil.setErrorMsgInSession("Sorry, no data found! The report you are looking for is deleted!", request);
                response.getWriter().write("yc-error.jsp");
                return;
            }
            final YCrashResult ycResult = ReportBuilder.processMetaAndNotes(request);
            final AtomicInteger appProblemCount = new AtomicInteger(0);
            final AtomicInteger deviceProblemCount = new AtomicInteger(0);
            String issuesInApp = RCAHTMLBuilder.buildAppSummary(request, appProblemCount);
            // This must run before the analysisTime field below, because buildDeviceSummary stores
            // the storage path on ycResult and time() falls back to that path.
            String issuesInDevice = RCAHTMLBuilder.buildDeviceSummary(request, ycResult, deviceProblemCount);
            final JSONObject obj = new JSONObject();
            // The issue summaries and M3Link are HTML fragments and are put in unescaped. The
            // plain text fields below go through SecurityUtil.forHtmlContent.
            obj.put("appIssues", issuesInApp);
            obj.put("deviceIssues", issuesInDevice);
            obj.put("appIssuesCount", appProblemCount.get());
            obj.put("deviceIssuesCount", deviceProblemCount.get());
            obj.put("appname", SecurityUtil.forHtmlContent(RCAHTMLBuilder.appName(ycResult, request)));
            obj.put("devicename", SecurityUtil.forHtmlContent(RCAHTMLBuilder.deviceName(ycResult, request)));
            obj.put("analysisTime", SecurityUtil.forHtmlContent(RCAHTMLBuilder.time(storeMan, ycResult)));
            obj.put("whoami", SecurityUtil.forHtmlContent(RCAHTMLBuilder.whoami(ycResult)));
            obj.put("javaVersion", SecurityUtil.forHtmlContent(RCAHTMLBuilder.javaVersion(ycResult)));
            obj.put("OSVersion",  SecurityUtil.forHtmlContent(RCAHTMLBuilder.osVersion(ycResult)));
            // The live M3 link appears only in M3 mode when the notes tags match an M3 action
            // reason. Otherwise the field holds the text "No data".
            if(storeMan.isM3Mode(request) && M3ActionReasons.contains(ycResult.getNotes().getTags())) {
                obj.put("M3Link", RCAHTMLBuilder.buildM3Hyperlink(ycResult, request));
            }
            else {
                obj.put("M3Link", RCAHTMLBuilder.NO_DATA);
            }
            obj.put("CPU", Math.round(RCAHTMLBuilder.getCPUPercentage(ycResult)));
            try {
                // Windows is detected first from the top data type and then from the notes OS
                // type. A Windows host gets a byte-formatted "winMemory" string. Any other host
                // gets a rounded "memory" percentage, so clients must handle either key.
                if(ycResult.getTopResult() != null && ycResult.getTopResult().getTopDataType().equals(OSType.WINDOWS)) {
                    obj.put("winMemory", RCAHTMLBuilder.getWinMemoryPercentage(ycResult));
                }
                else if(ycResult.getNotes().getOSType() != null && ycResult.getNotes().getOSType().equals(OSType.WINDOWS)) {
                    obj.put("winMemory", RCAHTMLBuilder.getWinMemoryPercentage(ycResult));
                }
                else {
                    obj.put("memory", Math.round(RCAHTMLBuilder.getMemoryPercentage(ycResult)));
                }
            }
            catch(Exception e) {
                s_logger.error("Failed to compute memory % in RCA report: " + ExceptionUtil.getDetails(e));
            }
            // This field is always 0; the real counts are in appIssuesCount and deviceIssuesCount.
            obj.put("problemCount", 0);
            // When notes are null, an empty tag string is passed instead.
            obj.put("tags", TagServlet.buildHTMLTags(ycResult.getNotes() != null ? ycResult.getNotes().getTags() : "", true));
            response.setContentType("application/json");
            response.getWriter().write(obj.toString());
        }
        catch(Exception e) {
            s_logger.error("Failed to build the RCA report: " + ExceptionUtil.getDetails(e));
            UserErrorUtil.setErrorMsgInSession("Sorry, the report could not be built!", request);
            response.getWriter().write("yc-error.jsp");
        }
    }
}
