/*
 * Holds the request open until a heap dump report exists for it, or until polling gives up.
 * fileTracker repeatedly asks ReportURL.doesHDReportExist, sleeping between checks. doProcess
 * turns the outcome into a plain-text reply of fileFound, fileNotFound, or the exception message.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrackHDAnalysisServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(TrackHDAnalysisServlet.class);
    public static final String FILE_FOUND = "fileFound";
    public static final String FILE_NOT_FOUND = "fileNotFound";
    /**
     * Polling stops after 3600000 ms of accumulated sleep, which is 1800 checks at INTERVAL's 2000
     * ms. Time spent inside each existence check is not counted, so the real wait can run longer
     * than an hour.
     */
    public static final long TOTAL_CHECK_TIME = 3600000; // Check for 1 hour
    public static final int INTERVAL = 2000;

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String errMessage = "";
        try {
            boolean isFileTracked = fileTracker(request);
            errMessage = isFileTracked ? FILE_FOUND : FILE_NOT_FOUND;
        } catch (Exception e) {
            s_logger.error("Failed to find file: " + ExceptionUtil.getDetails(e));
            errMessage = e.getMessage();
        } finally {
            response.setContentType("application/text");
            response.getWriter().write(errMessage);
        }
    }

    /**
     * Blocks the request thread for up to the whole polling window. The check runs before the
     * first sleep, so a report that already exists returns at once. Exceptions, including an
     * interrupted sleep, are logged and rethrown to doProcess.
     */
    public static boolean fileTracker(HttpServletRequest request) throws InterruptedException {
        try {
            long totalCheckTime = 0;
            while (totalCheckTime < TOTAL_CHECK_TIME) {
                if (ReportURL.doesHDReportExist(null, request, Boolean.TRUE)) {
                    return true;
                }
                Thread.sleep(INTERVAL);
                totalCheckTime += INTERVAL;
            }
            s_logger.info("HD analysis not completed with in stiuplated time");
        } catch (Exception e) {
            s_logger.error("Failed to check HD report in fileTracker - " + ExceptionUtil.getDetails(e));
            throw e;
        }
        return false;
    }
}
