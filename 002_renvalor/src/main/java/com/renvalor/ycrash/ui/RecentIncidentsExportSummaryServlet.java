/*
 * Serves a CSV download that summarises recent incidents for the caller's organisation, optionally
 * limited by start date, end date and application name. It reads the same request parameters as
 * RecentIncidentsSearchServlet, checks them with that class's isSecureParams, and fetches
 * incidents through DashboardRecentBuilder. buildCrashReportURLs groups the incidents by
 * application name. Each group becomes one CSV row holding its count and a list of incident links
 * separated by semicolons. The whole body is built in memory and sent in a single write at the
 * end.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.entity.Org;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.search.IncidentsSearchResult;
import com.renvalor.ycrash.orchestrator.DashboardRecentBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecentIncidentsExportSummaryServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(RecentIncidentsExportSummaryServlet.class);
    public static final String IC = "incidentCount";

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
            String startDate = request.getParameter(RecentIncidentsSearchServlet.START_DATE);
            // A bare date is widened to cover the whole day. The start gets T00:00:00 appended and
            // the end gets T23:59:59, so a search from D to D spans all of day D. Blank or absent
            // values pass through unchanged.
            startDate = StringUtil.isValid(startDate) ? startDate + "T00:00:00" : startDate;
            String endDate = request.getParameter(RecentIncidentsSearchServlet.END_DATE);
            endDate = StringUtil.isValid(endDate) ? endDate + "T23:59:59" : endDate;
            String appName = request.getParameter(RecentIncidentsSearchServlet.APP_NAME);
            Org org = CloudUtil.getOrg(request);
            StoreMan storeMan = StoreMan.getInstance(request);
            // On rejection, isSecureParams has already written a JSON error body, so returning
            // here sends that error instead of a CSV.
            if (!RecentIncidentsSearchServlet.isSecureParams(startDate, endDate, appName, response)) {
                return;
            }
            IncidentsSearchResult searchResult = DashboardRecentBuilder.process(storeMan, org, appName, startDate, endDate);

            response.setContentType("application/csv");
            String sDate = SecurityUtil.forJavaScript(startDate);
            String eDate = SecurityUtil.forJavaScript(endDate);
            // The file name is built from the widened dates after SecurityUtil.forJavaScript
            // encoding, giving the form yc_<start>_<end>_summary.csv.
            response.setHeader("Content-Disposition", "attachment; filename=yc_" + sDate + "_" + eDate + "_summary.csv");
            OutputStream outputStream = response.getOutputStream();
            StringBuilder summary = new StringBuilder();
            summary.append(startDate + " - " + endDate + "\n\n");
            summary.append("Summary by Application \n").append("App Name, Count, Incident URL \n");
            // A null result and an empty incident list both produce the same single placeholder
            // row under the header.
            if (searchResult == null) {
                summary.append("-,-,No Incidents Found");
            } else if (searchResult.getIncidents().isEmpty()) {
                summary.append("-,-,No Incidents Found");
            } else {
                Map<String, List<Incident>> incidentMap = buildCrashReportURLs(searchResult.getIncidents());
                // Rows come out in HashMap iteration order, not sorted by name or count. An empty
                // application name is printed as "-".
                for (Map.Entry<String, List<Incident>> entry : incidentMap.entrySet()) {
                    summary.append((entry.getKey().equals("") ? "-" : entry.getKey()) + "," + entry.getValue().size() + ",");
                    for (Incident inc : entry.getValue()) {
                        // Each link is the request-derived prefix from ShareURLUtil, a slash, and
                        // the incident's own URL. Every link, including the last one, is followed
                        // by "; ".
                        summary.append(ShareURLUtil.urlPrefix(request) + "/" + inc.getIncidentURL() + "; ");
                    }
                    summary.append("\n");
                }
            }
            // getBytes() with no argument encodes using the platform default charset.
            outputStream.write(summary.toString().getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            // Failures are logged, and the client receives an error status when nothing has been
            // sent yet.
            s_logger.error("Failed to build recent export summary: " + ExceptionUtil.getDetails(e));
            // The body is written only at the very end, so a failure while building usually
            // happens before commit. reset() then clears the CSV content type and attachment
            // header, so the 500 is not delivered as a download.
            if (!response.isCommitted()) {
                response.reset();
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Groups incidents by appName() and keeps their input order within each group. The first
     * incident with a given name creates that name's list, and an empty input gives an empty map.
     * No URLs are built here; the caller adds them when writing rows. If one incident throws, it
     * is logged and skipped, and the rest are still grouped.
     */
    public static Map<String, List<Incident>> buildCrashReportURLs(List<Incident> allIncidents) {
        Map<String, List<Incident>> result = new HashMap<>();
        List<Incident> incidentList;
        for (Incident incident : allIncidents) {
            try {
                incidentList = result.get(incident.appName());
                if (incidentList == null) {
                    incidentList = new ArrayList<>();
                    result.put(incident.appName(), incidentList);
                }
                incidentList.add(incident);
            } catch (Exception e) {
                s_logger.error("Failed to build CrashReport URL: " + ExceptionUtil.getDetails(e));
            }
        }
        return result;
    }
}
