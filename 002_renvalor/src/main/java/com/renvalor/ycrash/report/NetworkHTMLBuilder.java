/*
 * Turns network diagnostics held in maps and report objects into HTML table rows, inline chart
 * scripts and JavaScript object-literal fragments for a report page, and also computes a few
 * counts and presence checks. Table builders escape host and state names for HTML content, while
 * chart builders escape them for JavaScript. Each row of the host-state table embeds a chart
 * script from buildTCPStateChartJS, and a shared counter ties that script to the row's container.
 * All helpers are static and stateless. Most of them catch any exception, log it and fall back to
 * a no-data row, an empty string, partial output or zero.
 */
package com.renvalor.ycrash.report;

import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.ycrash.entity.PingData;
import com.renvalor.ycrash.entity.YCrashResult;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(NetworkHTMLBuilder.class);

    /**
     * Unit suffix that buildPingTimeJSON splits ping times on and adds to them when absent.
     */
    public static final String MS = "ms";

    /**
     * Emits one two-cell row per map entry, in the map's iteration order: the HTML-escaped name,
     * then the count as is. A null or empty map gives the single no-data row spanning six columns.
     * Any failure mid-loop also gives that row, in place of partial rows.
     */
    public static String buildNetStatTableRows(Map<String, Integer> netStatResult){
        if(netStatResult==null || netStatResult.isEmpty()){
            return "<tr><td class=\"noData\" colspan=\"6\">No Data Found</td></tr>";
        }
        StringBuilder netStatTableRows = new StringBuilder();
        try {

            for (Map.Entry<String, Integer> stat : netStatResult.entrySet()) {
                netStatTableRows.append("<tr class=\"item\"> \n")
                        .append("<td class=\"g-bg-grey g-py-20\">").append(SecurityUtil.forHtmlContent(stat.getKey())).append("</td>")
                        .append("<td class=\"g-py-20\">").append(stat.getValue()).append("</td>")
                        .append("</tr>")
                ;
            }
        } catch (Exception e){
            s_logger.error("Failed to build NetStat table rows: " + ExceptionUtil.getDetails(e));
            return "<tr><td class=\"noData\" colspan=\"6\">No Data Found</td></tr>";
        }

        return netStatTableRows.toString();
    }

    /**
     * Builds one three-cell row per host: the escaped host name, the sum of its per-state counts
     * and a doughnut chart of those counts. counter numbers the rows from 0 in iteration order, so
     * the div id TcpIpChart<n> and the script produced for that row share the same n. The ids are
     * unique only within one call.
     */
    public static String buildNetStatStateTableRows(Map<String, Map<String, Integer>> netStatHostState){
        if(netStatHostState==null || netStatHostState.isEmpty()){
            return "<tr><td class=\"noData\" colspan=\"6\">No Data Found</td></tr>";
        }
        StringBuilder netStatHostStateTableRows = new StringBuilder();
        try {
            int counter = 0;
            for (Map.Entry<String, Map<String, Integer>> stat : netStatHostState.entrySet()) {
                netStatHostStateTableRows.append("<tr class=\"item\">")
                        .append("<td>").append("<p class=\"cell-heading\">").append("Host")
                        .append("<span class=\"info-tooltip\">")
                        .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\">").append("Remote Host to which connection is made.").append("</span>")
                        .append("</span>")
                        .append("</p>")
                        .append("<div class=\"cell-content\">").append(SecurityUtil.forHtmlContent(stat.getKey())).append("</div>")
                        .append("</td>")

                        .append("<td>")
                        .append("<p class=\"cell-heading\">").append("Connections")
                        .append("<span class=\"info-tooltip\">")
                        .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\">").append("Total number of connections made to this host").append("</span>")
                        .append("</span>")
                        .append("</p>")
                        .append("<div class=\"cell-content\">").append(getTotalConnections(stat.getValue())).append("</div>")
                        .append("</td>")

                        .append("<td>")
                        .append("<p class=\"cell-heading\">").append("TCP/IP states")
                        .append("<span class=\"info-tooltip\">")
                        .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\" data-int=\"true\">")
                        .append("There are <a class=\"hyperlink underline\" href='https://reference.example/TCPIP_State_Transition_Diagram.pdf' target='_blank'>multiple TCP/IP states</a>. This graph shows the number of connections by each TCP/IP state to this host.")
                        .append("</span>")
                        .append("</span>")
                        .append("</p>")
                        .append("<div class=\"cell-content\">")
                        .append("<div class=\"chart-container legend-vertical\">")
                        .append("<div class=\"chart-wrapper tcp-ip-chart\" id=\"TcpIpChart" + counter + "\"></div>")
                        .append("<div class=\"legend-section\"></div>")
                        .append("</div>")
                        .append(buildTCPStateChartJS(stat.getValue(), counter))
                        .append("</div>")
                        .append("</td>")

                        .append("</tr>")
                ;
                // Incremented only after the row is fully appended, so the div id and the index
                // passed to buildTCPStateChartJS are the same value for each row.
                counter++;
            }
        } catch (Exception e){
            // Any exception discards the rows built so far and returns the no-data row, so the
            // table never shows a partial list.
            s_logger.error("Failed to build Host-States table rows: " + ExceptionUtil.getDetails(e));
            return "<tr><td class=\"noData\" colspan=\"6\">No Data Found</td></tr>";
        }

        return netStatHostStateTableRows.toString();
    }

    /**
     * Sums the per-state counts of one host, e.g. {ESTABLISHED=3, TIME_WAIT=2} gives 5. A null map
     * or a null count throws inside the loop. The catch logs it and 0 is returned, discarding any
     * partial sum.
     */
    private static int getTotalConnections(Map<String, Integer> connections){
        try {
            int count = 0;
            for (Map.Entry<String, Integer> stat : connections.entrySet()) {
                count += stat.getValue();
            }
            return count;
        } catch (Exception e){
            s_logger.error("Failed to getTotalConnections: " + ExceptionUtil.getDetails(e));
        }
        return 0;
    }

    /**
     * Returns a script block that defines tcpIpStateChart<counter> and registers it to run on the
     * window load event. When run, it draws a CanvasJS doughnut into the element named
     * TcpIpChart<counter> and passes the chart to separate_legend. chartPieColorSet,
     * defaultTooltipOptions, hiddenLegendOptions and separate_legend are not defined here and must
     * already exist on the page. counter must match the id used for the chart container.
     */
    public static String buildTCPStateChartJS(Map<String, Integer> connections, int counter){
        StringBuilder builder = new StringBuilder();
        try {
            // The generated function name and chart variable both carry counter, so several charts
            // on one page do not overwrite each other's globals.
            builder.append("<script type=\"text/javascript\">")

                    .append("function tcpIpStateChart" + counter + "() {")

                    .append("CanvasJS.addColorSet(\"chartColors\", chartPieColorSet);")

                    .append("var chart" + counter + " = new CanvasJS.Chart(TcpIpChart" + counter + ", {")
                    .append("colorSet: \"chartColors\",")
                    .append("animationEnabled: true,")
                    .append("toolTip: defaultTooltipOptions,")
                    .append("legend: {")
                    .append("...hiddenLegendOptions")
                    .append("},")
                    .append("data: [{")
                    .append("type: \"doughnut\",")
                    .append("showInLegend: true,")
                    .append("legendText: \"{name}: {y}\",")
                    .append("legendMarkerType: \"square\",")
                    .append("innerRadius: \"73%\",")
                    .append("radius: 72,")
                    .append("startAngle: 280,");

            // Each state becomes {y: count, name: "escaped state"} followed by a comma, the last
            // one included. A null connections map throws here, and the method then returns the
            // text appended up to this point.
            builder.append("dataPoints: [");
            for (Map.Entry<String, Integer> stat : connections.entrySet()) {
                builder.append("{y: " + stat.getValue() + ", name: \"" + SecurityUtil.forJavaScript(stat.getKey()) + "\"}, ");
            }
            builder.append("]}]");
            builder.append("});")
                    .append("chart" + counter + ".render();")

                    .append("separate_legend(chart" + counter + ", true);")

                    .append("}")
                    .append("window.addEventListener(\"load\", tcpIpStateChart" + counter + ", false);")
                    .append("</script>");
        } catch (Exception e){
            s_logger.error("Failed to buildTCPStateChartJS: " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    /**
     * Produces comma-terminated {y, label} object literals, one per line, for placing inside a
     * JavaScript array. A null or empty map gives an empty string.
     */
    public static String buildNetStatJSON(Map<String, Integer> netStatResult){
        if(netStatResult==null || netStatResult.isEmpty()){
            return new String();
        }
        StringBuilder JSONBuilder = new StringBuilder();
        int count = 0;
        int otherstatCount = 0;

        netStatResult = DashboardRecentHTMLBuilder.sortByDesc(netStatResult);
        try {

            // the top 5 entries are listed; the rest are summed up as "Others"
            for (Map.Entry<String, Integer> stat : netStatResult.entrySet()) {
                // count is pre-incremented, so entries 1 to 5 in the order returned by sortByDesc
                // are listed, and entries from the sixth on are only summed. For example, seven
                // entries with values 9, 8, 7, 6, 5, 3, 2 give five literals plus Others with y:
                // 5.
                if(++count>5){
                    otherstatCount += stat.getValue();
                    continue;
                }
                JSONBuilder.append("{y: " + stat.getValue() + ", label: '" + SecurityUtil.forJavaScript(stat.getKey()) + "'}, \n");
            }
            // Others is added only when the summed tail is positive, so five or fewer entries, or
            // a tail of zeros, produce no Others entry.
            if(otherstatCount>0) {
                JSONBuilder.append("{y: " + otherstatCount + ", label: 'Others'}, \n");
            }
        } catch (Exception e){
            s_logger.error("Failed to buildNetStatJSON: " + ExceptionUtil.getDetails(e));
            return "";
        }

        return JSONBuilder.toString();
    }

    /**
     * Works like buildNetStatJSON but per host, with y as the host's total connections and with no
     * sorting. The first numberOfBars hosts in map iteration order get their own bar, and the
     * totals of the rest are summed.
     */
    public static String buildNetStatHostStateJSON(Map<String, Map<String, Integer>> netStatHostState, int numberOfBars){
        if(netStatHostState==null || netStatHostState.isEmpty()){
            return new String();
        }
        StringBuilder hostStateJSON = new StringBuilder();
        int count = 0;
        int othersCount = 0;
        try {

            for (Map.Entry<String, Map<String, Integer>> stat : netStatHostState.entrySet()) {
                if (++count <= numberOfBars) {
                    int connections = getTotalConnections(stat.getValue());
                    hostStateJSON.append("{y: " + connections + ", label: '" + SecurityUtil.forJavaScript(stat.getKey()) + "' }, \n");
                } else {
                    othersCount += getTotalConnections(stat.getValue());
                }
            }
            // Unlike buildNetStatJSON, Others depends on the host count and not on the sum. With
            // numberOfBars 3 and five hosts, the totals of hosts four and five form Others even
            // when they add up to 0. A numberOfBars of 0 or less puts every host into Others.
            if(count>numberOfBars){
                hostStateJSON.append("{y: " + othersCount + ", label: 'Others' }, \n");
            }

        } catch (Exception e){
            s_logger.error("Failed to buildNetStatHostStateJSON: " + ExceptionUtil.getDetails(e));
            return new String();
        }

        return hostStateJSON.toString();
    }

    /**
     * Sums every count in the map. A null count throws during unboxing, and the catch keeps the
     * sum accumulated so far and returns it.
     */
    public static int getTCPConnectionsCount(Map<String, Integer> netStatResult){
        int connectionCount = 0;
        try {
            if(netStatResult==null || netStatResult.isEmpty()){
                return connectionCount;
            }

            for(Map.Entry<String, Integer> stat:netStatResult.entrySet()){
                connectionCount += stat.getValue();
            }

        } catch (Exception e){
            s_logger.error("Failed to getTCPConnectionCount : " + ExceptionUtil.getDetails(e));
        }
        return connectionCount;
    }

    /**
     * Checks the upper-case key first and then the lower-case one, so a map holding both returns
     * the value under UDP. A null or empty map, or a map with neither key, gives 0.
     */
    public static Integer getUDPConnectionsCount(Map<String, Integer> protocols){
        if(protocols==null || protocols.isEmpty()){
            return 0;
        }

        if(protocols.get("UDP")!=null){
            return protocols.get("UDP");
        }

        if(protocols.get("udp")!=null){
            return protocols.get("udp");
        }

        return 0;
    }

    /**
     * Each ping time becomes {y, label, toolTipContent} with a trailing comma. y is the text
     * before the first ms, and the label keeps the ms suffix or adds it: "12.5ms" gives y: 12.5
     * and label '12.5ms', while "12" gives y: 12 and label '12ms'. A null ping gives an empty
     * string.
     */
    public static String buildPingTimeJSON(PingData ping){
        StringBuilder pingTimeJSON = new StringBuilder();
        try {
            if(ping!=null) {
                for (String time : ping.getTimes()) {
                    // A null entry is treated as "0", giving y: 0 and label '0ms', so every time
                    // in the list still yields a point.
                    time=(time!=null?time:"0");
                    pingTimeJSON.append("{y: " + time.split(MS)[0] + ", label: '" + (time.contains(MS) ? time : time + MS) + "', toolTipContent: '" + (time.contains(MS) ? time : time + MS) + "'}, \n");
                }
            }
        } catch (Exception e){
            s_logger.error("Failed to build ping time JSON  : " + ExceptionUtil.getDetails(e));
        }
        return pingTimeJSON.toString();
    }

    /**
     * Looks up each problem number listed in the ping results in the RCA report. It writes a
     * chart-error block for each item of severity DANGER or WARNING and skips other severities.
     * Any exception, such as a null ping or report, stops the loop and returns the blocks built so
     * far.
     */
    public static String buildProblemsStatements(YCrashResult ycResult){
        StringBuilder problemBuilder= new StringBuilder();
        try {
            List<Integer> rcaReportItems = ycResult.getPing().getRcaReportPingItems();
            for(Integer problemCounter: rcaReportItems) {
                ProblemCountDescription rcaReportItem=ycResult.getRcaReport().getProblemDescription(problemCounter);
                if (rcaReportItem.getSeverity().equals(Severity.DANGER)) {
                    problemBuilder.append("<div class=\"chart-error\"><p class=\"text\" id='" + rcaReportItem.getProcessErrorCounter() + "' > " + rcaReportItem.getDescription() + "</p></div>");
                }
                if (rcaReportItem.getSeverity().equals(Severity.WARNING)) {
                    problemBuilder.append("<div class=\"chart-error\"><p class=\"text\" id='" + rcaReportItem.getProcessErrorCounter() + "'> " + rcaReportItem.getDescription() + "</p></div>");
                }
            }
        } catch (Exception e){
            s_logger.error("Failed to buildPingProblemsStatements(): " + ExceptionUtil.getDetails(e));
        }


        return problemBuilder.toString();
    }

    /**
     * True only for a non-null, non-empty list; the elements themselves are not inspected.
     */
    public static Boolean isValidPingData(List pingTimes){
        if(pingTimes==null || pingTimes.isEmpty()){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * ycResult must be non-null, because it is dereferenced outside any try. Returns false when
     * there is no netstat result, or when hosts, TCP states and host-state counts are all null.
     * Any one of them being non-null counts as present, even if it is empty.
     */
    public static Boolean isNetStatPresent(YCrashResult ycResult){
        if(ycResult.getNetstatResult()==null){
            return Boolean.FALSE;
        }

        if(ycResult.getNetstatResult().getHosts()==null && ycResult.getNetstatResult().getTcpStates()==null && ycResult.getNetstatResult().getHostStatescount()==null){
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

}
