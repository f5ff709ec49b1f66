/*
 * Backs the per-application M3 dashboard with three JSON request kinds, chosen by which parameters
 * are present. A tpChart request collects the app's files across the date range and returns GC
 * throughput data points built from the gc metric files. A sections request returns the app's file
 * paths grouped by JVM and, if asked, a paged metrics table. Any other request takes a
 * client-supplied list of file paths, keeps only those inside the org's m3 directory, and returns
 * one built table row. A missing end time is filled from M3LandingPageHTMLBuilder, and any failure
 * becomes a 500 if the response is still uncommitted.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.m3.M3MetricsReader;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;
import com.renvalor.ycrash.report.M3LandingPageHTMLBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class M3DashboardAppServlet extends HttpServlet {
    private static final Logger s_logger =
            LogManager.getLogger(M3DashboardAppServlet.class);
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String PAGE_NO = "page";
    public static final String LIMIT = "limit";

    @Override
    public void doGet(HttpServletRequest request,
                         HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            String startDateTime = request.getParameter(START_DATE);
            String endDateTime = StringUtil.isValid(request.getParameter(END_DATE)) ? request.getParameter(END_DATE)
                    : M3LandingPageHTMLBuilder.getTimeStamp(0, false);
            String appName = request.getParameter("app");
            String isLoadSectionsCall = request.getParameter("sections");
            // parseBoolean treats a missing or unrecognised value as false.
            Boolean showLoader = Boolean.parseBoolean(request.getParameter("showLoader"));
            Org org = CloudUtil.getOrg(request);
            StoreMan storeMan = new StoreMan(org);
            // The selected span in hours sets the chart date format used by all three branches.
            String noOfHrs = M3MetricsReader.getNoofHrsSelected(startDateTime, endDateTime);
            String dateFormat = M3LandingPageHTMLBuilder.getDateFormat(noOfHrs);


            // Only the date part before T bounds the storage scans below.
            String[] startDate = startDateTime.split("T");
            String[] endDate = endDateTime.split("T");
            // tpChart takes precedence over sections. The filePaths row request is handled only
            // when neither parameter is set.
            if (StringUtil.isValid(request.getParameter("tpChart"))) {
                List<String> allStoragePaths = storeMan.filterFiles(storeMan.m3RootDir() + storeMan.getStorageHandler().separator() + storeMan.defaultOU(org), startDate[0], endDate[0]);
                List<String> files = new ArrayList<>();

                for (String storagePath : allStoragePaths) {
                    // Gathers the app's files from every dated storage path found above, filtered
                    // with appName as the prefix.
                    files.addAll(storeMan.filterFilesByPrefix(storagePath, appName));
                }

                List<String> tpFiles = getTPFilepaths(files);
                JSONObject json = new JSONObject();
                json.put("throughPutAvgDataPoints", "<script>var tpDataPoints=[" + M3LandingPageHTMLBuilder.buildTPJSON(org, tpFiles, startDateTime, endDateTime) + "];</script>");
                json.put("dateFormat", dateFormat);
                response.setContentType("application/json");
                response.getWriter().write(json.toString());
            }
            else if (StringUtil.isValid(isLoadSectionsCall)) {

                // Paging parameters are required here; a missing or non-numeric value throws
                // NumberFormatException and the caller gets 500.
                int pageNo = Integer.parseInt(request.getParameter(PAGE_NO));
                int limit = Integer.parseInt(request.getParameter(LIMIT));
                Map<String, List<String>> allFiles = getFilePaths(storeMan, org, startDate[0], endDate[0],appName);
                JSONObject json = new JSONObject();
                json.put("filepathsByJVM", allFiles);
                // The table HTML is added only when showLoader is true; otherwise the client gets
                // only the grouped paths.
                if (showLoader) {
                    json.put("metricsTable", M3LandingPageHTMLBuilder.buildAppMetricsTable(new ArrayList<String>(allFiles.keySet()), pageNo, limit));
                }
                response.setContentType("application/json");
                response.getWriter().write(json.toString());
            } else {

                String filePaths = request.getParameter("filePaths");
                String JVM = request.getParameter(M3ActionsServlet.JVM);
                // The parameter arrives as a JSON-style array string. Stripping brackets and
                // quotes leaves a comma-separated list, e.g. ["a","b"] becomes a,b.
                filePaths = filePaths.replaceAll("\\[", "")
                        .replaceAll("\\]", "")
                        .replace("\"", "");
                String orgDir = storeMan.m3RootDir() + storeMan.getStorageHandler().separator() + storeMan.defaultOU(org);
                List<String> allFiles = new ArrayList<>();
                for (String filePath : Arrays.asList(filePaths.split(","))) {
                    // Each client-supplied path is checked against the org's m3 directory before
                    // any read. Rejected paths are logged and left out of the report.
                    if (isWithinDir(filePath, orgDir, storeMan.getStorageHandler().separator())) {
                        allFiles.add(filePath);
                    } else {
                        s_logger.warn("Ignoring file path outside of the org directory: " + filePath);
                    }
                }
                M3ReportResponse reportResponse = M3MetricsReader.build(storeMan, allFiles, startDateTime, endDateTime);

                JSONObject json = new JSONObject();
                json.put("tableRow", M3LandingPageHTMLBuilder.buildTableRow(JVM, reportResponse, dateFormat));
                json.put("dateFormat", dateFormat);
                response.setContentType("application/json");
                response.getWriter().write(json.toString());
            }
        } catch (Exception e) {
            s_logger.error("Failed to doProcess() in the M3 App Dashboard: " + ExceptionUtil.getDetails(e));
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Scans the org's m3 storage for the date range and lets M3MetricsReader group the app's
     * files, keyed as the sections branch sends them.
     */
    public Map<String, List<String>> getFilePaths(StoreMan storeMan, Org org, String startDate, String endDate, String appName) {
        List<String> allStoragePaths = storeMan.filterFiles(storeMan.m3RootDir() + storeMan.getStorageHandler().separator() + storeMan.defaultOU(org), startDate, endDate);
        return M3MetricsReader.getAllFilePaths(storeMan, allStoragePaths, appName);
    }

    /**
     * Accepts a path only if it starts with baseDir plus the separator and no later segment is .
     * or ... For example, with baseDir /m3/ou and separator /, /m3/ou/x/f.txt passes,
     * /m3/ou2/f.txt fails the prefix check, and /m3/ou/../f.txt fails the segment check.
     */
    public static boolean isWithinDir(String path, String baseDir, String separator) {
        if (path == null || !path.startsWith(baseDir + separator)) {
            return false;
        }
        // Splitting on both slash kinds catches dot segments whichever separator the path uses.
        for (String segment : path.substring(baseDir.length()).split("[/\\\\]")) {
            if ("..".equals(segment) || ".".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps files whose path contains -m3-gc.txt anywhere, in input order; these feed the
     * throughput chart.
     */
    public List<String> getTPFilepaths(List<String> files) {
        List<String> filepaths = new ArrayList<>();
        try {
            for (String file : files) {
                if (file.contains("-m3-gc.txt")) {
                    filepaths.add(file);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to getTPFilepaths: " + ExceptionUtil.getDetails(e));
        }
        return filepaths;
    }
}
