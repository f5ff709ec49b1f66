/*
 * Streams a CSV summary of one month's incidents for the requesting org, grouped by application
 * name. doProcess reads the year and month parameters and calls getIncidentsByYearMonth, which
 * finds that month's directory under the org's default OU and gathers its leaf directories.
 * buildCrashReportURLs then turns each leaf directory into an Incident grouped by app name. The
 * grouped map becomes one CSV row per application, holding its count and its share links. A parse
 * or lookup failure before the response is committed becomes a 400 or 500 error.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.entity.Org;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.comparator.IncidentsTimestampComparator;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportSummaryServlet extends HttpServlet {
    private static final Logger s_logger =
            LogManager.getLogger(ExportSummaryServlet.class);
    /**
     * Indexed directly by the month number, so slot 0 is blank and 1 is January. A month of 0, the
     * default when the parameter is absent, prints an empty month name. Anything below 0 or above
     * 12 throws ArrayIndexOutOfBoundsException, which doProcess reports as 400.
     */
    public static final String[] MONTHS = {"", "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};
    public static final String YEAR = "year";
    public static final String MONTH = "month";
    public static final String CONTENT_TYPE = "application/csv";
    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    public static final String SUMMARY = "Summary by Application \n";
    public static final String APPNAME_COUNT_URL = "App Name, Count, Incident URL \n";
    public static final String HEADER_VALUE = "attachment; filename=";
    /**
     * Written as the only data row when no application has incidents, keeping the three-column
     * shape of the header.
     */
    public static final String NO_DATA_CELL = "-,-,No Incidents Found";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            Org org = CloudUtil.getOrg(request);
            StoreMan storeMan = new StoreMan(org);
            // A missing parameter becomes 0 rather than an error. A non-numeric value throws
            // NumberFormatException, which the catch below maps to 400 Bad Request.
            int year = request.getParameter(YEAR) != null ? Integer.parseInt(request.getParameter(YEAR)) : 0;
            int month = request.getParameter(MONTH) != null ? Integer.parseInt(request.getParameter(MONTH)) : 0;
            String ou = storeMan.defaultOU(org);
            YearMonth ym = new YearMonth(year, month);
            Map<String, List<Incident>> allIncidents = getIncidentsByYearMonth(storeMan, ou, ym);

            response.setContentType(CONTENT_TYPE);
            // The filename uses the raw numbers with no zero padding, e.g. year 7 and month 4 give
            // yc_7_4_summary.csv.
            response.setHeader(CONTENT_DISPOSITION, HEADER_VALUE + "yc_" + year + "_" + month + "_summary.csv");

            OutputStream outputStream = response.getOutputStream();
            StringBuilder summary = new StringBuilder();

            // The first line is the month name, an apostrophe and the year, followed by a blank
            // line and the two header lines.
            summary.append(MONTHS[month] + "'" + year + "\n\n").append(SUMMARY).append(APPNAME_COUNT_URL);

            if (allIncidents.size() == 0) {
                summary.append(NO_DATA_CELL);
            } else {
                for (Map.Entry<String, List<Incident>> incident : allIncidents.entrySet()) {
                    // Incidents with an empty app name are grouped under the empty key and shown
                    // as a dash.
                    summary.append(incident.getKey().equals("") ? "-" : incident.getKey())
                            .append(",")
                            .append(incident.getValue().size())
                            .append(",");
                    for (Incident incidents : incident.getValue()) {
                        // Each link is the request's share URL prefix plus the incident URL,
                        // followed by "; ", all inside the single third column. A row keeps three
                        // cells however many incidents it lists, in the timestamp order set by
                        // buildCrashReportURLs.
                        summary.append(ShareURLUtil.urlPrefix(request) + "/" + incidents.getIncidentURL() + "; ");
                    }
                    summary.append("\n");
                }
            }
            // The whole CSV is built in memory before this write, so a failure before this point
            // can still be turned into an HTTP error.
            outputStream.write(summary.toString().getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            s_logger.error("Failed to export summary: " + ExceptionUtil.getDetails(e));
            // Once bytes have reached the client the status can no longer change, so the error is
            // only logged.
            if (!response.isCommitted()) {
                response.reset();
                // Bad numeric input and an out-of-range month index give 400; every other
                // exception gives 500.
                response.sendError(e instanceof NumberFormatException || e instanceof ArrayIndexOutOfBoundsException
                        ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Resolves the month directory for the OU through StoreMan. A null directory returns an empty
     * map, so the caller writes the no-data row instead of failing.
     */
    public static Map<String, List<Incident>> getIncidentsByYearMonth(StoreMan storeMan, String ou, YearMonth ym) {
        String parentDir = storeMan.getParentDir(ou, ym, false);
        s_logger.info("Parent Directory: " + parentDir);
        if (parentDir == null) {
            return new HashMap<String, List<Incident>>(1);
        }
        List<String> allDirectories = new ArrayList<>();
        // Fills allDirectories in place with the leaf directories found under parentDir.
        storeMan.getLeafDirectories(parentDir, allDirectories);
        s_logger.info("Leaf directories size: " + allDirectories.size());
        return buildCrashReportURLs(storeMan, allDirectories);
    }

    public static Map<String, List<Incident>> buildCrashReportURLs(StoreMan storeMan, List<String> dirPaths) {
        Map<String, List<Incident>> result = new HashMap<>();
        // Builds a marker from the storage handler's separator plus "hd"; any path containing it
        // is skipped below.
        StringBuilder hd = new StringBuilder(storeMan.getStorageHandler().separator()).append("hd");
        for (String dirPath : dirPaths) {
            if (dirPath.contains(hd)) {
                continue;
            }
            try {
                Incident incident = storeMan.transformToIncident(dirPath);
                // Only incidents with a valid URL are kept and have their metadata loaded; others
                // are dropped without logging.
                if (StringUtil.isValid(incident.getIncidentURL())) {
                    incident.setMetaData(storeMan.readMetaData(dirPath));

                    List<Incident> incidents = result.get(incident.appName());
                    if (incidents == null) {
                        incidents = new ArrayList<>();
                        result.put(incident.appName(), incidents);
                    }
                    incidents.add(incident);
                    // Re-sorts the app's list with the timestamp comparator after every insert, so
                    // each list is ordered whenever it is read.
                    Collections.sort(incidents, new IncidentsTimestampComparator());
                }
            } catch (Exception e) {
                s_logger.error("Failed to build CrashReport URL: " + dirPath +
                        ", exception: " + ExceptionUtil.getDetails(e));
            }
        }
        return result;
    }
}
