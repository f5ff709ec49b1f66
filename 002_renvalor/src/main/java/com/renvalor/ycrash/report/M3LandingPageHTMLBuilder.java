/*
 * Builds the HTML and CanvasJS script fragments for a GC metrics dashboard: a grid of
 * per-application throughput chart boxes, a paged JVM table with loader placeholders, the cells
 * that replace those placeholders, and pagination links. On the data side, getFilePathByApps finds
 * today's throughput file paths per application. buildAppsJSON and buildTPJSON load those files
 * through StoreMan and M3MetricsReader, keep the samples inside a time window, pool them with
 * avgThroughPutApp and serialize the averages. The generated scripts rely on page-level JavaScript
 * globals (colorset, chart_global_font_family, chart_label_font_color, loadTable, loadPrevPage,
 * loadNextPage, m3Actions), so the page must define them.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.entity.DateFormat;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.entity.Org;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.api.m3.M3MetricsReader;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;
import com.renvalor.ycrash.storage.StoreMan;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, so methods can be called in any order.
 */
public class M3LandingPageHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(M3LandingPageHTMLBuilder.class);
    /**
     * CanvasJS axis format used for windows of 13 to 720 hours, and as the fallback when
     * getDateFormat cannot parse its input.
     */
    public static final String MMM_D_HH_MM_TT = "MMM D, hh:mm tt";
    /**
     * CanvasJS axis format used for windows longer than 720 hours.
     */
    public static final String MMM_D_YYYY = "MMM D, yyyy";

    /**
     * This method builds M3 App HMTL divs
     *
     * @param appMetricsJSON - Application Metrics JSON map
     * @return - M3 Apps HTML
     */
    public static String buildM3AppHTMLDivs(Map<String, List<String>> appMetricsJSON) {
        StringBuilder builder = new StringBuilder();
        try {
            // A null or empty map yields only the placeholder block, without the row wrapper
            // opened below.
            if (appMetricsJSON == null || appMetricsJSON.isEmpty()) {
                return builder.append("<div class=\"no-data-found\">")
                        .append("<img style=\"max-width: 100%;\" src=\"assets/yc-images/img-no-m3.svg\" alt=\"No Problems\"><h3>No Metrics Found</h3>")
                        .append("</div>").toString();
            }
            // count is the number of boxes emitted so far and lays them out two per row. With
            // three apps: row 1 opens, box 0, box 1 (count 2 closes the row), row 2 opens before
            // box 2, and count 3 equals the size, which closes it.
            int count = 0;
            builder.append("<div class=\"flex-c flex-c-100-d flex-100-t jc-between flex-100-m\">");
            for (Map.Entry<String, List<String>> apps : appMetricsJSON.entrySet()) {
                if (count != 0 && count % 2 == 0) {
                    builder.append("<div class=\"flex-c flex-c-100-d flex-100-t jc-between flex-100-m\">");
                }
                // The app key is URL-encoded for the query string and then HTML-escaped. The chart
                // container id is the escaped raw key, which buildJS passes to CanvasJS.Chart as
                // the container id, and the loader's id is the key plus "loader". An empty value
                // list shows the no-metrics message inside the container.
                builder.append("<div class=\"app-box app-box-50-d app-box-100-m app-box-100-t jc-between flex-dir\">")
                        .append("<h3 class=\"app-name\"><i class=\"fa fa-list-ul\" aria-hidden=\"true\"></i> <a href=\"yc-dashboard-m3-app.jsp?app=" + escapeHtml(URLEncoder.encode(String.valueOf(apps.getKey()), "UTF-8")) + "\" class=\"appName\">" + escapeHtml(apps.getKey()) + "</a> GC Throughput</h3>")
                        .append("<div class=\"box box-50-d box-100-t box-100-m box-w-icon box-w-graph padding-m\">")
                        .append("<img class=\"app-noData section-loader\" id=\"" + escapeHtml(apps.getKey() + "loader") + "\" alt=\"Loader\" src=\"assets/yc-images/loading.gif\">")
                        .append("<div class=\"chart-container chart-doughnut-container\" id=\"" + escapeHtml(apps.getKey()) + "\">" + (apps.getValue().size() == 0 ? "<h4 class=\"app-noData\">No metrics found in last 30 minutes</h4>" : ""))
                        .append("</div>")
                        .append("</div>")
                        .append("<script>").append(buildJS(apps.getKey())).append("</script>")
                        .append("</div>");
                // Incremented after the box is written, so the checks below see how many boxes the
                // current row now holds.
                count++;
                // An even count closes a full row. The continue skips the last-element check so a
                // row is never closed twice.
                if (count != 0 && count % 2 == 0) {
                    builder.append("</div>");
                    continue;
                }
                // Closes a half-filled final row when the app count is odd.
                if (appMetricsJSON.size() == count) {
                    builder.append("</div>");
                }

            }
        } catch (Exception e) {
            // After a failure the caller still receives whatever markup had been appended so far.
            s_logger.error("Failed to build Application HTML divs: " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    /**
     * This method reads the throughput file paths grouped by application for today
     *
     * @param org - Org Account
     * @return - throughput file paths by application
     */
    public static Map<String, List<String>> getFilePathByApps(Org org) {
        // Starts as an empty map, so a failure returns empty rather than null.
        Map<String, List<String>> tpFilepathsByApps = new HashMap<>();
        try {
            // Only the date part before 'T' is used, passed as both start and end, so the lookup
            // covers the current day.
            String startDate = BundleUploadServlet.getTimeStamp();
            String[] startDateTime = startDate.split("T");
            tpFilepathsByApps = M3MetricsReader.getThroughPutByApp(org, startDateTime[0], startDateTime[0]);
        } catch (Exception e) {
            s_logger.error("Failed to build Application JSON map: " + ExceptionUtil.getDetails(e));
        }
        return tpFilepathsByApps;
    }

    /**
     * This method builds M3 App Chart JSON for the last 30 minutes
     *
     * @param org - Org Account
     * @param tpFilepathsByApps - throughput file paths as a JSON array string
     * @return - average throughput JSON array
     */
    public static JSONArray buildAppsJSON(Org org, String tpFilepathsByApps) {
        try {
            // The timestamp is expected as a date, 'T', and a time whose fields are separated by
            // dashes; the dashes become colons so LocalTime can parse the time.
            String startDate = BundleUploadServlet.getTimeStamp();
            String[] startDateTime = startDate.split("T");
            // LocalDateTime arithmetic crosses midnight correctly, so a time part of 00-10-00
            // gives 23:40 on the previous date.
            LocalDateTime thirtyMinDateTime = LocalDate.parse(startDateTime[0]).atTime(LocalTime.parse(startDateTime[1].replace("-", ":"))).minusMinutes(30);
            LocalTime thirtyMinTime = thirtyMinDateTime.toLocalTime();
            StoreMan storeMan = new StoreMan(org);
            // The argument arrives as a JSON-array-like string; brackets and double quotes are
            // stripped and the rest is split on commas. For example, ["a/tp1","a/tp2"] becomes
            // a/tp1 and a/tp2.
            tpFilepathsByApps = tpFilepathsByApps.replaceAll("\\[", "").replaceAll("\\]", "").replace("\"", "");
            List<String> tpFilePaths = Arrays.asList(tpFilepathsByApps.split(","));
            List<Map<String, List<String>>> tpMetrics = M3MetricsReader.buildMetrics(storeMan, tpFilePaths);
            List<List<String>> allFilteredTP = new ArrayList<>();
            for (Map<String, List<String>> tpMetric : tpMetrics) {
                // The lower bound is rebuilt in the same dashed style. LocalTime.toString drops
                // zero seconds, so 23:40:00 becomes "23-40", while the upper bound is the full
                // startDate string.
                List<String> filteredMetrics = M3MetricsReader.filterMetrics(tpMetric, thirtyMinDateTime.toLocalDate() + "T" + thirtyMinTime.toString().replace(":", "-"), startDate);
                // Files with no samples in the window are dropped so they add nothing to the
                // averages.
                if (filteredMetrics != null && filteredMetrics.size() != 0) {
                    allFilteredTP.add(filteredMetrics);

                }
            }
            List<String> averageThroughPut = avgThroughPutApp(allFilteredTP);
            // The returned JSON array carries one averaged throughput entry per key left by
            // avgThroughPutApp.
            return M3MetricsReader.buildJSONArray(averageThroughPut);
        } catch (Exception e) {
            s_logger.error("Failed to build Application JSON map: " + ExceptionUtil.getDetails(e));
        }
        // Returns null on any failure, so callers must check for it.
        return null;
    }

    /**
     * This method fetches TP JSON for given time interval
     *
     * @param org - Org Account
     * @param startDate - Start of the interval
     * @param endDate - End of the interval
     * @return - TP JSON
     */
    public static String buildTPJSON(Org org, List<String> tpFilepathsByApps, String startDate, String endDate) {
        try {
            // Follows the same pipeline as buildAppsJSON, but the caller supplies both the file
            // list and the window bounds, and the output is a JSON string from buildJSON.
            StoreMan storeMan = new StoreMan(org);
            List<Map<String, List<String>>> tpMetrics = M3MetricsReader.buildMetrics(storeMan, tpFilepathsByApps);
            List<List<String>> allFilteredTP = new ArrayList<>();
            for (Map<String, List<String>> tpMetric : tpMetrics) {
                List<String> filteredMetrics = M3MetricsReader.filterMetrics(tpMetric, startDate, endDate);
                if (filteredMetrics != null && filteredMetrics.size() != 0) {
                    allFilteredTP.add(filteredMetrics);

                }
            }
            List<String> averageThroughPut = avgThroughPutApp(allFilteredTP);
            return M3MetricsReader.buildJSON(averageThroughPut, false);
        } catch (Exception e) {
            s_logger.error("Failed to build Application JSON map: " + ExceptionUtil.getDetails(e));
        }
        // Returns null on failure, as buildAppsJSON does.
        return null;
    }

    /**
     * This method calculates the Average of ThroughPut
     *
     * @param allFilteredMetrics - allFilteredMetrics list
     * @return - Average of ThroughPut
     */
    public static List<String> avgThroughPutApp(List<List<String>> allFilteredMetrics) {
        // Each output entry has the form "key=average".
        List<String> averageThroughPut = new ArrayList<>();
        // The TreeMap pools values that share a key across all input lists, and it orders the
        // output by the key text before '='.
        Map<String, List<String>> arrangedThroughput = new TreeMap<>();
        for (List<String> filteredMetrics : allFilteredMetrics) {
            for (String metric : filteredMetrics) {
                // Each metric is "key=field;field;...". Entries without '=' are skipped.
                String[] gcMetric = metric.split("=");
                if (gcMetric.length == 1) {
                    continue;
                }
                String[] gcMetrics = gcMetric[1].split(";");
                for (String gcMets : gcMetrics) {
                    // Any field containing "TP:" contributes the text between its first and second
                    // colon. For example, "k=TP:97.5;PT:12" adds "97.5" under k.
                    if (gcMets.contains("TP:")) {
                        if (arrangedThroughput.get(gcMetric[0]) == null) {
                            arrangedThroughput.put(gcMetric[0], new ArrayList<>());
                        }
                        arrangedThroughput.get(gcMetric[0]).add(gcMets.split(":")[1]);
                    }
                }
            }
        }
        for (Map.Entry<String, List<String>> avgTPs : arrangedThroughput.entrySet()) {
            double throughPutTotal = 0;
            int throughPutCount = 0;
            for (String throughPutValue : avgTPs.getValue()) {
                // "null" samples are neither summed nor counted, so they do not pull the average
                // down.
                if (throughPutValue.equals("null")) {
                    continue;
                }
                throughPutCount++;
                // A non-numeric sample throws NumberFormatException out of this method, which has
                // no catch. The catch blocks of buildAppsJSON and buildTPJSON log it and return
                // null.
                throughPutTotal += Double.valueOf(throughPutValue);
            }
            // Keys whose total is zero are left out, which also covers the case where every sample
            // was "null" and the count is 0. For example, 98.0, "null" and 96.0 give a count of 2
            // and a total of 194, so the entry is "k=97.0".
            if (throughPutTotal != 0) {
                throughPutTotal = throughPutTotal / throughPutCount;
                averageThroughPut.add(avgTPs.getKey() + "=" + throughPutTotal);
            }
        }
        return averageThroughPut;
    }

    /**
     * This method builds JavaScript code for the application's throughput chart
     *
     * @param appName - Name of the application
     * @return - JavaScript HTML
     */
    public static StringBuilder buildJS(String appName) {
        StringBuilder builder = new StringBuilder();
        // The chart is stored on window under the app name plus "chart" and bound to the element
        // whose id is the app name. Its dataPoints start empty and are never rendered here, so
        // page code must fill and render it. jsString keeps names containing quotes valid as
        // script literals.
        builder.append("CanvasJS.addColorSet(\"colorset-portfolio\", colorset);\n"
                + "window[" + jsString(appName + "chart") + "] = new CanvasJS.Chart(" + jsString(appName) + ",\n {colorSet: \"colorset-portfolio\",\n"
                + "animationEnabled: true,\n"
                + "toolbar: {itemBackgroundColorOnHover: \"#72C02C\"},\n"
                + "toolTip: {content: \"{label} : {y}%\"},\n"
                + "axisX:{labelFontWeight: \"bold\",\n"
                + "valueFormatString: \"hh:mm:ss\", \n"
                + "gridThickness: 0.1,\n"
                + "lineColor : \"grey\",\n"
                + "gridColor : \"grey\",\n"
                + "labelFontFamily: chart_global_font_family,\n"
                + "labelFontColor: chart_label_font_color },\n"
                + "axisY: {gridThickness: 0.1,\n"
                + "gridColor : \"grey\",\n"
                + "lineThickness : 0.2,\n"
                + "labelFontFamily: chart_global_font_family,\n"
                + "labelFontColor: chart_label_font_color,\n"
                + "labelFontWeight: \"bold\"},\n"
                + "data: [{type: \"line\",\n"
                + "markerSize: 0,\n"
                + "fillOpacity: .9,\n"
                + "dataPoints: []\n"
                + "},]\n"
                + "});\n");
        return builder;
    }

    /**
     * This method build dynamic java script
     *
     * @param appName - Name of chart
     * @param chartType - chart Type
     * @param array - dataPoint array
     * @param dateFormat - Format of date
     * @param units - units Type
     * @return - dynamic JS StringBuilder
     */
    public static StringBuilder buildDynamicJS(String appName, String chartType, String array, String dateFormat, String units) {
        StringBuilder builder = new StringBuilder();
        // The window key here is "chart" plus the name, the reverse order of buildJS, and render()
        // is called at once. units, dateFormat, chartType and array are inserted as given. array
        // must already be the body of a JavaScript array of point objects.
        builder.append("<script>window[" + jsString("chart" + appName) + "] = new CanvasJS.Chart(" + jsString(appName) + ",\n"
                + " {colorSet: \"colorset-portfolio\",\n"
                + "animationEnabled: false,\n"
                + "toolTip: {content: \"{x}:{y} " + units + "\"},\n"
                + "toolbar: {itemBackgroundColorOnHover: \"#72C02C\"},\n"
                + "axisX:{labelFontWeight: \"bold\",\n"
                + "gridThickness: 0.1,\n"
                + "gridColor : \"grey\",\n"
                + "valueFormatString: \"" + dateFormat + "\","
                + "labelFontFamily: chart_global_font_family,\n"
                + "labelFontColor: chart_label_font_color,"
                + "labelAngle: 0,"
                + "crosshair: {enabled: true,snapToDataPoint: true,valueFormatString: \"" + dateFormat + "\"}"
                + " },\n"
                + "axisY: {gridThickness: 0.1,\n"
                + "gridColor : \"grey\",\n"
                + "lineThickness : 0.2,\n"
                + "labelFontFamily: chart_global_font_family,\n"
                + "labelFontColor: chart_label_font_color,\n"
                + "labelFontWeight: \"bold\"},\n"
                + "data: [{type: \"" + chartType + "\",\n"
                + "fillOpacity: .9,\n"
                + (chartType.equals("scatter") ? "" : "markerSize: 0,\n")
                + "color: \"#72C02C\",\n"
                + "dataPoints: [" + array + "]\n"
                + "}]\n"
                + "});\n"
                + "window[" + jsString("chart" + appName) + "].render();"
                + "</script>");

        return builder;
    }

    /**
     * This method builds M3 App Table HMTL
     *
     * @param JVMs - JVM names
     * @param pageNo - current page No
     * @param limit - no of JVMs per page
     * @return - M3 Apps HTML for App table page
     */
    public static String buildAppMetricsTable(List<String> JVMs, int pageNo, int limit) {
        StringBuilder builder = new StringBuilder();
        try {
            // Pages are 1-based. For example, page 3 with a limit of 10 starts at index 20 and
            // ends at min(30, size); a null list gives an end of 0, so no rows are written.
            int start = pageNo == 1 ? 0 : (pageNo * limit) - limit;
            int end = JVMs == null ? 0 : Math.min((start + limit), JVMs.size());
            // Declares the page globals toolTip and charts. The header is written even when there
            // are no JVMs.
            builder.append(" <script> var toolTip = {shared: true, content:\"{legendText}\"};\n var charts = []; </script>\n")
                    .append("<table class=\"cmn-table\"><thead>")
                    .append("<tr>")
                    .append("<th class=\"heading\">")
                    .append("JVMs")
                    .append("<a class=\"info\"></a>")
                    .append("<span class=\"tooltip\">Displays the IP address and the process Id of the JVM that is monitored.</span>")
                    .append("</th>")
                    .append("<th class=\"heading\">")
                    .append("GC ThroughPut (%)")
                    .append("<a class=\"info\"></a>")
                    .append("<span class=\"tooltip\">GC Throughput indicates the amount of time application spends in processing actual customer transactions vs amount of time it spends in processing garbage collection activity. If application's GC throughput is 98%, it indicates application is spending 98% of its time in processing customer activity and only remainder 2% in processing garbage collection activity. One should always target for higher GC throughput percentage for better performance..</span>")
                    .append("</th>")
                    .append("<th class=\"heading\">")
                    .append("GC Pause Time (ms)")
                    .append("<a class=\"info\"></a>")
                    .append("<span class=\"tooltip\">Indicates the amount of time paused due to garbage collection activity.</span>")
                    .append("</th>")
                    .append("<th class=\"heading\">")
                    .append("Object Creation Rate")
                    .append("<a class=\"info\"></a>")
                    .append("<span class=\"tooltip\">Amount of objects created by the application in a unit of time.</span>")
                    .append("</th>")
                    .append("</tr></thead><tbody>");
            // Returns with the single placeholder row and no pagination.
            if (JVMs == null || JVMs.isEmpty()) {
                return builder.append("<tr><td colspan=\"4\">No Metrics Found</td></tr>").toString();
            }
            for (int index = start; index < end; index++) {
                builder.append("<tr id='" + index + "_" + escapeHtml(JVMs.get(index).split("-")[1]) + "'>")
                        .append("<td>")
                        .append("<p class=\"m3-actions\" onclick=\"" + escapeHtml("m3Actions(" + jsString(JVMs.get(index)) + ")") + "\"> " + escapeHtml(JVMs.get(index)) + "</p>")
                        .append("</td>")
                        .append("<td>")
                        .append("<div class=\"loader\"></div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<div class=\"loader\"></div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<div class=\"loader\"></div>")
                        .append("</td>");
            }
            builder.append("</tbody></table>");
            // Pagination uses the full JVM count, not the rows on this page.
            builder.append(buildPagination(JVMs.size(), limit, pageNo));
        } catch (Exception e) {
            // On failure, the markup written up to that point is still returned.
            s_logger.error("Failed to build M3 Apps HTML table: " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    /**
     * This method builds M3 App Table row HMTL
     *
     * @param JVM - JVMs Name
     * @param reportResponse - Container object
     * @param dateFormat - Format Date
     * @return - M3 Apps HTML for App table rows
     */
    public static String buildTableRow(String JVM, M3ReportResponse reportResponse, String dateFormat) {
        // Produces only the four cells, matching the loader cells that buildAppMetricsTable writes
        // for each row.
        StringBuilder builder = new StringBuilder();
        try {
            builder.append("<td>")
                    .append("<p class=\"m3-actions\" onclick=\"" + escapeHtml("m3Actions(" + jsString(JVM) + ")") + "\"> " + escapeHtml(JVM) + "</p>")
                    .append("</td>")
                    .append("<td>");
            // An empty JSON string means there is no data, so the cell shows "-" instead of a
            // chart.
            if (reportResponse.getGCThroughputJSON().length() == 0) {
                builder.append("-");
            } else {
                // The container id and the chart name passed to buildDynamicJS are the same
                // string, the prefix plus the trimmed segment after the first dash, so CanvasJS
                // finds its element. The prefixes ThroughPut, pt and ocr keep one JVM's three
                // charts apart.
                builder.append("<div class=\"m3AppChart\" id='ThroughPut" + escapeHtml(JVM.split("-")[1].trim()) + "'></div>")
                        .append(buildDynamicJS("ThroughPut" + JVM.split("-")[1].trim(), "line", reportResponse.getGCThroughputJSON(), dateFormat, "%"));
            }
            builder.append("</td>")
                    .append("<td>");
            if (reportResponse.getGCPauseTimeJSON().length() == 0) {
                builder.append("-");
            } else {
                // Pause times are plotted as a scatter chart in milliseconds.
                builder.append("<div class=\"m3AppChart\" id='pt" + escapeHtml(JVM.split("-")[1].trim()) + "'></div>")
                        .append(buildDynamicJS("pt" + JVM.split("-")[1].trim(), "scatter", reportResponse.getGCPauseTimeJSON(), dateFormat, "ms"));
            }
            builder.append("</td>")
                    .append("<td>");
            if (reportResponse.getGCCreationRateJSON().length() == 0) {
                builder.append("-");
            } else {
                // The rate unit comes from the first value list in the GC metrics map. When the
                // map is empty, preferredFormat stays null.
                BytesFormatter.Format preferredFormat = null;
                Iterator itr = reportResponse.getGcMetrics().values().iterator();
                if (itr.hasNext()) {
                    List<String> values = (List<String>) itr.next();
                    preferredFormat = M3MetricsReader.preferredFormat(values);
                }
                // The unit suffix "/sec" is appended to the chosen format and shown in the
                // tooltip.
                builder.append("<div class=\"m3AppChart\" id='ocr" + escapeHtml(JVM.split("-")[1].trim()) + "'></div>")
                        .append(buildDynamicJS("ocr" + JVM.split("-")[1].trim(), "splineArea", reportResponse.getGCCreationRateJSON(), dateFormat, preferredFormat + "/sec"));
            }
            builder.append("</td>");
        } catch (Exception e) {
        }
        return builder.toString();
    }

    /**
     * This method builds pagination for M3 Apps table
     *
     * @param totalJVMCount - Total no of JVMs
     * @param limit - limit of no of jvms per page
     * @param pageNo - current page No
     * @return - M3 Apps Aplication table pagination HTML
     */
    public static StringBuilder buildPagination(int totalJVMCount, int limit, int pageNo) {
        StringBuilder builder = new StringBuilder();
        // Links appear only when there are more JVMs than fit on one page.
        if (totalJVMCount > limit) {
            // links is the zero-based index of the last page. For example, 25 JVMs with a limit of
            // 10 gives ceil(2.5) - 1 = 2, shown as pages 1 to 3.
            int links = totalJVMCount > 0 ? (int) Math.ceil((double) totalJVMCount / limit) - 1 : 0;
            int linkStart = 0, linkEnd = 0;
            // At most ten links are shown. With 200 JVMs and a limit of 10, links is 19; page 8
            // shows counters 3 to 12 (labels 4 to 13), and page 18 falls in the last branch and
            // shows labels 11 to 20.
            if (links <= 10) {
                linkStart = 0;
                linkEnd = links;
            } else if (pageNo <= 5) {
                linkStart = 0;
                linkEnd = 9;
                if (linkEnd > links) {
                    linkEnd = links;
                }
            } else if (pageNo > 5 && pageNo < links - 4) {
                linkStart = pageNo - 5;
                linkEnd = pageNo + 4;
            } else if (pageNo >= links - 4) {
                linkStart = links - 9;
                linkEnd = links;
            }
            builder.append("<div class=\"pagination\">")
                    .append("<span class=\"page prev\" " + (pageNo == 1 ? "id =\"disabled\"" : "onclick=\"loadPrevPage()\"") + "> << </span>");
            for (int counter = linkStart; counter <= linkEnd; counter++) {
                // counter is zero-based, so the label and the loadTable argument are counter + 1,
                // and the active link is the one where counter equals pageNo - 1.
                builder.append("<span class=\"page" + (counter == pageNo - 1 ? " active" : "") + "\" onclick=\"loadTable(" + (counter + 1) + ")\">")
                        .append(counter + 1)
                        .append("</span>");
            }
            // The next button is disabled once pageNo exceeds links, that is, on the last page,
            // links + 1.
            builder.append("<span class=\"page next\" " + (pageNo > links ? "id =\"disabled\"" : "onclick=\"loadNextPage()\"") + "> >> </span>")
                    .append("</div>");
        }
        return builder;
    }

    /**
     * This method returns time stamp of m3 directory filters
     *
     * @param minutes - how many minutes back the time stamp must be
     * @return - time stamp
     */
    public static String getTimeStamp(int minutes, Boolean isDatePicker) {
        SimpleDateFormat formatter;
        // The date-picker form uses a space and colons. The other form uses 'T' and dashes, the
        // same layout buildAppsJSON parses.
        if (isDatePicker) {
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        } else {
            formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
        }
        // The offset is computed in long milliseconds, e.g. 30 minutes gives 1,800,000.
        Date date = new Date(new Date().getTime() - (minutes * 60000L));
        // SimpleDateFormat formats in the JVM's default time zone.
        return formatter.format(date);
    }

    /**
     * This method formats date based on date Interval
     *
     * @param noOfHrs - No Of Hrs
     * @return date Format
     */
    public static String getDateFormat(String noOfHrs) {
        try {
            // For example, "12" gives the hh_mm_tt CanvasJS format, "24" gives MMM_D_HH_MM_TT and
            // "1000" gives MMM_D_YYYY.
            Integer noOfHrsInt = Integer.valueOf(noOfHrs);
            if (noOfHrsInt <= 12) {
                return DateFormat.hh_mm_tt.getCanvasJSFormat();
            } else if (noOfHrsInt > 720) {
                return MMM_D_YYYY;
            }
            return MMM_D_HH_MM_TT;
        } catch (Exception e) {
            // Non-numeric or null input lands here, and the fallback below is the mid-range
            // format.
            s_logger.error("Failed to getDateFormat: " + ExceptionUtil.getDetails(e));
        }
        return MMM_D_HH_MM_TT;
    }

    private static String escapeHtml(String value) {
        // String.valueOf renders null as the text "null", so the method never throws on null.
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Escaping both quote characters lets the result sit inside single-quoted or
            // double-quoted attributes.
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String jsString(String value) {
        // JSONObject.quote returns a double-quoted literal with quotes, backslashes and control
        // characters escaped, which is valid as a JavaScript string.
        return JSONObject.quote(value);
    }

}
