/*
 * Answers the recent-incidents dashboard search with one JSON object for the caller's
 * organisation, optionally narrowed by start date, end date and application name. doProcess widens
 * the dates to whole days, rejects unsafe parameters through isSecureParams, and runs
 * DashboardRecentBuilder. It then packs the HTML incident panels, the total count and up to three
 * chart arrays into the reply. The parameter names and isSecureParams are public and static, so
 * RecentIncidentsExportSummaryServlet reuses the same inputs and checks.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.search.IncidentsSearchResult;
import com.renvalor.ycrash.orchestrator.DashboardRecentBuilder;
import com.renvalor.ycrash.report.DashboardRecentHTMLBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class RecentIncidentsSearchServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(RecentIncidentsSearchServlet.class);
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String APP_NAME = "appName";
    public static final String OU = "ou";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * Static, so it uses no servlet instance state; doGet and doPost both delegate to it.
     */
    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String startDate = request.getParameter(START_DATE);
            startDate = StringUtil.isValid(startDate) ? startDate + "T00:00:00" : startDate;
            String endDate = request.getParameter(END_DATE);
            endDate = StringUtil.isValid(endDate) ? endDate + "T23:59:59" : endDate;
            String appName = request.getParameter(APP_NAME);
            Org org = CloudUtil.getOrg(request);
            StoreMan storeMan = StoreMan.getInstance(request);
            // On rejection the error JSON is already in the response body, so nothing more is
            // written here.
            if(!isSecureParams(startDate, endDate, appName, response)) {
                return;
            }
            IncidentsSearchResult searchResult = DashboardRecentBuilder.process(storeMan, org, appName, startDate, endDate);

            String incidentPanels = DashboardRecentHTMLBuilder.buildRecentIncidentPanels(searchResult.getIncidents());
            JSONObject result = new JSONObject();
            result.put("incidentPanels", incidentPanels);
            result.put("totalIncidentsCount", searchResult.getIncidents().size());
            // Each chart array is added only when its stats are non-empty, so the client must
            // treat appJSArray, hostJSArray and monthJSArray as optional keys. The app and host
            // arrays are built with the flag TRUE, and the month array with FALSE.
            if (!searchResult.getStats().getAppCountStats().isEmpty()) {
                result.put("appJSArray", DashboardRecentHTMLBuilder.buildStatsJSArray(searchResult.getStats().getAppCountStats(), Boolean.TRUE));
            }
            if (!searchResult.getStats().getHostCountStats().isEmpty()) {
                result.put("hostJSArray", DashboardRecentHTMLBuilder.buildStatsJSArray(searchResult.getStats().getHostCountStats(), Boolean.TRUE));
            }
            if (!searchResult.getStats().getMonthCountStats().isEmpty()) {
                result.put("monthJSArray", DashboardRecentHTMLBuilder.buildStatsJSArray(searchResult.getStats().getMonthCountStats(), Boolean.FALSE));
            }
            response.setContentType("application/json");
            response.getWriter().write(result.toString());
        } catch (Exception e) {
            s_logger.error("Failed to get incidents: " + ExceptionUtil.getDetails(e));
            // The 500 status and JSON error message are written only while the response is
            // uncommitted; otherwise the failure is just logged.
            if (!response.isCommitted()) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.getWriter().write(new JSONObject().put("status", "false").put("error", "Sorry! Failed to get the incidents.").toString());
            }
        }
    }

    /**
     * Checks each non-blank parameter with SecurityUtil.isSecureInput; blank ones are not checked.
     * Failure messages are joined with ", " in a fixed order. For example, an unsafe start date
     * and app name give "Start Date is not valid, Search value is not valid". On any failure, the
     * text is wrapped in an h3 snippet, written as JSON with status false, and false is returned.
     * Callers must then stop without writing more. A true result means nothing was written.
     */
    public static boolean isSecureParams(String sDate, String eDate, String appName, HttpServletResponse response) throws IOException {
        StringBuilder builder = new StringBuilder();
        if(StringUtil.isValid(sDate) && !SecurityUtil.isSecureInput(sDate)){
            builder.append("Start Date is not valid");
        }
        if(StringUtil.isValid(eDate) && !SecurityUtil.isSecureInput(eDate)){
            builder.append(builder.length() == 0 ? "End Date is not valid" : ", End Date is not valid");
        }
        if(StringUtil.isValid(appName) && !SecurityUtil.isSecureInput(appName)){
            builder.append(builder.length() == 0 ? "Search value is not valid" : ", Search value is not valid");
        }
        if(builder.length() > 0){
            String err = "<h3 style=\"color: red;padding-top: 30px;\"><i class=\"fa fa-times\" aria-hidden=\"true\"></i> " + builder.toString() + "</h3>";
            JSONObject obj = new JSONObject();
            obj.put("status","false");
            obj.put("error",err);
            response.getWriter().write(obj.toString());
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
