/*
 * Builds the HTML, inline JavaScript and chart data strings for the process and top-output section
 * of a crash report, working from a YCrashResult and its top result. buildTOPTableRows sorts the
 * task table, cuts out one page and calls buildTopTableRow for each row. That row builder uses
 * buildStatsJS for per-process charts and buildAlerts for inline RCA messages. The row layout
 * switches on the top data type: Linux rows put process details in one stacked cell, and Windows
 * rows show a CPU bar and memory in bytes. The remaining static helpers each turn one list into a
 * fragment of JavaScript object literals or HTML list items. Most of them catch exceptions, log
 * them and return a partial or empty result rather than fail the whole report.
 */
package com.renvalor.ycrash.report;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.entity.ProcessesByUser;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.parser.TopUnixParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcessHTMLBuilder
{
    /**
     * Shared by every builder method to log a caught exception's details before it returns its
     * fallback value.
     */
    private static final Logger                  s_logger                 = LogManager.getLogger(ProcessHTMLBuilder.class);

    /**
     * Complete table row whose single cell spans six columns; it is returned in place of row
     * markup when there is nothing to show or building fails.
     */
    public static final String                   NO_DATA_FOUND_ROW        = "<tr><td class=\"noData\" colspan=\"6\">No Data Found</td></tr>";
    /**
     * Placeholder used when the process status is absent, so the CSS class and tooltip code below
     * still have a string to work on.
     */
    public static final String                   NO_DATA                  = "";
    /**
     * Opens two nested divs, so two DIV_END strings are needed to close it.
     */
    public static final String                   UTIL_PROGRESS            = "<div class=\"util\"><div class=\"progress\">";
    public static final String                   DIV_END                  = "</div>";
    public static final String                   P_START                  = "<p class=\"@class\">";
    public static final String                   P_END                    = "</p>";
    public static final String                   THREADS_SUBTITLE         = "(List of threads running on the device.)";
    public static final String                   PROCESS_SUBTITLE         = "Resources consumed by processes running on the device.";

    /**
     * Any exception thrown while reading the nested getters is swallowed, so an unreadable result
     * counts as "no table" and the method returns false.
     */
    public static boolean isTopTablePresent(YCrashResult ycResult) {
        try {
            // True only when the top result exists and its task table is non-null and non-empty;
            // the autoboxed Boolean constants unbox to the primitive return type.
            if (ycResult.getTopResult() != null && ycResult.getTopResult().getTable() != null && !ycResult.getTopResult().getTable().isEmpty()) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {}  
        return Boolean.FALSE;
    }

    /**
     * Windows counterpart of isTopTablePresent: it checks the Windows task list instead of the
     * Unix task table, with the same exception-to-false behaviour.
     */
    public static boolean isWinTopTablePresent(YCrashResult ycResult) {
        try {
            if (ycResult.getTopResult() != null && ycResult.getTopResult().getTopWinTasks() != null && !ycResult.getTopResult().getTopWinTasks().isEmpty()) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {}  
        return Boolean.FALSE;
    }

    /**
     * Returns the markup for one page of rows and, as a side effect, appends each listed process
     * id plus a trailing comma to the caller's pids builder (for example "12,34,").
     */
    public static String buildTOPTableRows(YCrashResult ycResult, TopTableSorter.Order orderType, int pageNo, int limit, StringBuilder pids) {
        // A null result yields the no-data row at once, without touching pids.
        if(ycResult == null) {
            return NO_DATA_FOUND_ROW;
        }
        // The table values are copied into a new list so sorting does not reorder the result's own
        // table.
        List<TaskTableRow> topTableData = new ArrayList<TaskTableRow>(ycResult.getTopResult().getTable().values());
        if(topTableData == null || topTableData.isEmpty())
            return NO_DATA_FOUND_ROW;

        topTableData = TopTableSorter.sort(orderType, topTableData);
        // Zero-based start index for a 1-based page number: page 3 with limit 10 gives 3*10-10 =
        // 20. Page 1 is special-cased to 0, which the formula also gives.
        int start = (pageNo == 1) ? 0 : (pageNo * limit) - limit;
        // Clamped to the list size so the last page can be short; with 25 rows, page 3 and limit
        // 10 give start 20 and end 25.
        int end = Math.min(start + limit, topTableData.size());

        StringBuilder topTableRows = new StringBuilder();
        try {
            TaskTableRow tableData;
            StringBuilder tableRow;
            // start walks the sorted list, while i restarts at 0 on every page; i only keeps the
            // modal anchor ids unique within the rendered page.
            for (int i = 0; start < end; start++, i++) {
                tableData = topTableData.get(start);
                tableRow = buildTopTableRow(ycResult, tableData, i);
                // The pid is recorded before the null check, so a row that failed to render still
                // has its id in pids.
                pids.append(tableData.getProcessId() + ",");
                // buildTopTableRow returns null on failure; that row is left out, and the rest of
                // the page is still built.
                if(tableRow != null) {
                  topTableRows.append(tableRow);
                }
            }
        } catch (Exception e) {
          s_logger.error("Failed to build Process table rows: " + ExceptionUtil.getDetails(e));
          return NO_DATA_FOUND_ROW;
        }
        return topTableRows.toString();
    }
    
    /**
     * Emits a script block that defines a JavaScript function named after id, draws a column chart
     * into the element with that same id, and registers the function to run on window load.
     * Because id becomes a function name, it has to be a valid JavaScript identifier.
     */
    public static StringBuilder buildStatsJS(String id, List<DataPoint<Float>> stats) {
        StringBuilder builder = new StringBuilder();
        // A null or empty stats list produces just "-", with no script, so the caller gets a
        // visible dash instead of an empty chart.
        if(stats == null || stats.isEmpty()) {
            return builder.append("-");
        }
        
        // The chart options refer to page-level JavaScript globals (defaultTooltipOptions, the
        // chart font and colour variables, the hover handlers, jQuery's $); the page has to define
        // them before load. The 'yct' body class switches the series to the teal colours.
        builder.append("<script type=\"text/javascript\">")
               .append("function " + id + "() {\n" + 
                       "var " + id + "Chart = new CanvasJS.Chart(\"" + id + "\",\n" + 
                       " {animationEnabled: true,\n" + 
                       "dataPointWidth: 24,\n" + 
                       "toolTip: {...defaultTooltipOptions, content: \"{label} : {y}%\"},\n" + 
                       "axisX:{labelFontWeight: \"bold\",\n" + 
                       "valueFormatString: \"hh:mm:ss\", \n" + 
                       "lineThickness : 0.23,\n" + 
                       "lineColor : \"#BABFCE\",\n" + 
                       "labelFontFamily: chart_global_font_family,\n" + 
                       "labelFontColor: chart_label_font_color,\n" + 
                       "tickLength: 11,\n" + 
                       "tickColor: \"rgba(0, 0, 0, 0)\",\n" + 
                       "labelFontSize: 10,\n" + 
                       "labelFontWeight: \"bold\"},\n" + 
                       "axisY: {gridThickness: 0.23,\n" + 
                       "gridColor : \"#BABFCE\",\n" + 
                       "tickLength: 6,\n" + 
                       "tickColor: \"rgba(0, 0, 0, 0)\",\n" + 
                       "lineThickness : 0,\n" + 
                       "labelFontFamily: chart_global_font_family,\n" + 
                       "labelFontColor: chart_label_font_color,\n" + 
                       "labelFontSize: 10,\n" + 
                       "labelFontWeight: \"bold\"},\n" + 
                       "data: [")
               .append("{type: \"column\",\n" + 
                       "highlightEnabled: \"false\",\n" + 
                       "mouseover: $('body').hasClass('yct') ? showTealHoverColor : showHoverColor,\n" + 
                       "mouseout: $('body').hasClass('yct') ? hideTealHoverColor : hideHoverColor,\n" + 
                       "color: $('body').hasClass('yct') ? chartTeal : chartDarkGreen,\n" + 
                       "dataPoints: [");
        // Each sample becomes one point whose y is the float value and whose label and tooltip are
        // the sample time. Every point is followed by a comma, including the last.
        for(DataPoint<Float> stat: stats) {
            builder.append("{y: " + stat.getData() + ", label: '" + stat.getTime() + "', toolTipContent: '" + stat.getTime() + " : {y}%'},");
        }
        builder.append("]}]\n" + 
                       "});\n" + 
                       id + "Chart.render();\n" + 
                       "}\n" + 
                       "window.addEventListener(\"load\", " + id + ", false);\n");
        builder.append("</script>");  

        return builder;
    }
    
    /**
     * Lists every row's process id, each followed by a comma; any exception (for example a null
     * list) is swallowed and returns whatever was appended up to that point.
     */
    public static StringBuilder getAllPids(List<TaskTableRow> topTableData) {
        StringBuilder pids = new StringBuilder();
        try {
            for (TaskTableRow tableRow : topTableData) {
                pids.append(tableRow.getProcessId() + ",");
            }
        } catch (Exception e) {}
        return pids;
    }

    /**
     * Builds one table row of mobile-header cells and value cells for process details, CPU and
     * memory. The index i becomes part of the command link's modal id. Any exception is logged and
     * turned into a null return, which buildTOPTableRows treats as a row to skip.
     */
    public static StringBuilder buildTopTableRow(YCrashResult ycResult, TaskTableRow tableData, int i)
    {
        try {
            StringBuilder tableRow = new StringBuilder();
            // Double quotes are stripped, then the rest is HTML-escaped, because the value goes
            // into the quoted data-report-id attribute of the command link.
            String table = escapeHtml(tableData.getCommand().replaceAll("\"", ""));
    
            tableRow.append("<tr>");
            
            // Linux output has status, CPU time and user per process, so all details share one
            // cell as stacked info lines. Every other type takes the else branch, which gives
            // process id, user and command their own cells.
            if (ycResult.getTopResult().getTopDataType().equals(OSType.LINUX)) {
                
                tableRow.append("<td class=\"mobile-only\">");
                tableRow.append("<p class=\"mobile-heading\">Process</p>")
                        .append("</td>");
                
                tableRow.append("<td>");
    
                // Stays empty when no status is known; this leaves the extra CSS class blank and
                // the tooltip empty.
                String pidStatus = NO_DATA;
                if(tableData.getProcessStatus() != null) {
                    pidStatus = tableData.getProcessStatus().text();
                }
    
                tableRow.append("<div class=\"cell-info-line\">")
                        .append("<p class=\"cell-info-heading\">")
                        .append("Process Id")
                        .append("<span class=\"info-tooltip\">")
                        .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\">Positive integer that is assigned by the operating system to uniquely identify the process.</span>")
                        .append("</span>")
                        .append("</p>")
                        .append("<p class=\"cell-info\">")
                        .append("<span class=\"icon-container icon-pid-status " + pidStatus.replace(" ", "-") + " tooltip-trigger\"></span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\">" + (pidStatus.isEmpty() ? pidStatus : pidStatus.substring(0, 1).toUpperCase() + pidStatus.substring(1)) + "</span>")
                        .append("<span class=\"cell-text has-overflow-tooltip\">")
                        .append(tableData.getProcessId())
                        .append("</span>")
                        .append("<span class=\"tooltip\">" + tableData.getProcessId() + "</span>")
                        .append("</p>")
                    .append("</div>");
                    
                tableRow.append("<div class=\"cell-info-line\">")
                .append("<p class=\"cell-info-heading\">")
                .append("CPU Time")
                .append("<span class=\"info-tooltip\">")
                .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                .append("<span class=\"tooltip\" role=\"tooltip\">Total CPU time consumed by this process since it started. Displayed in ‘hours minutes seconds milliseconds’ format.</span>")
                .append("</span>")
                .append("</p>")
                .append("<p class=\"cell-info\">")
                .append("<span class=\"cell-text has-overflow-tooltip\">")
                .append(StringUtil.isValid(tableData.getDuration()) ? tableData.getDuration() : DashboardCompareReportHTMLBuilder.NO_DATA_CELL)
                .append("</span>")
                .append(StringUtil.isValid(tableData.getDuration()) ? ("<span class=\"tooltip\">" + tableData.getDuration() + "</span>") : ("<span class=\"tooltip\">" + DashboardCompareReportHTMLBuilder.NO_DATA_CELL + "</span>"))
                .append("</p>")
                    .append("</div>");
                
                tableRow.append("<div class=\"cell-info-line\">")
                    .append("<p class=\"cell-info-heading\">")
                    .append("User")
                    .append("<span class=\"info-tooltip\">")
                    .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                    .append("<span class=\"tooltip\" role=\"tooltip\">This is the \"effective\" username (which maps to a user ID) of the user who started the process. Linux assigns a real user ID and an effective user ID to processes; the latter allows a process to act on behalf of another user. (For example, a non-root user can elevate to root in order to install a package.)</span>")
                    .append("</span>")
                    .append("</p>")
                    .append("<p class=\"cell-info\">")
                        .append("<span class=\"cell-text has-overflow-tooltip\">")
                        .append(StringUtil.isValid(tableData.getUser()) ? escapeHtml(tableData.getUser()) : DashboardCompareReportHTMLBuilder.NO_DATA_CELL)
                        .append("</span>")
                        .append(StringUtil.isValid(tableData.getUser()) ? ("<span class=\"tooltip\">" + escapeHtml(tableData.getUser()) + "</span>") : ("<span class=\"tooltip\">" + DashboardCompareReportHTMLBuilder.NO_DATA_CELL + "</span>"))
                    .append("</p>")
                    .append("</div>");
                
                tableRow.append("<div class=\"cell-info-line\">")
                    .append("<p class=\"cell-info-heading\">")
                    .append("Command")
                    .append("<span class=\"info-tooltip\">")
                    .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                    .append("<span class=\"tooltip\" role=\"tooltip\">Complete command line arguments with which this process was started.</span>")
                    .append("</span>")
                    .append("</p>")
                    .append("<p class=\"cell-info\">")
                        .append("<a href=\"#command\" class=\"cell-text underline\" id=\"modal" + i +"\" data-report-id=\"" + table + "\" rel=\"modal:open\" onclick=\"setCommand('modal" + i +"')\" >")
                        .append(escapeHtml(tableData.getCommand()))
                        .append("</a>")
                    .append("</p>")
                    .append("</div>");
                
                tableRow.append("</td>");
            }
            else {
                
                // On non-Linux layouts each value cell is preceded by a half-width mobile-only
                // header cell that carries its own info tooltip.
                tableRow.append("<td class=\"mobile-only half-width\">");
                tableRow.append("<p class=\"mobile-heading\">Process Id").append("<span class=\"info-tooltip\">")
                .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                .append("<span class=\"tooltip\" role=\"tooltip\">Positive integer that is assigned by the operating system to uniquely identify the proces</span>")
                .append("</span></p>");
                tableRow.append("</td>");
    
                tableRow.append("<td>");
                tableRow.append("<p>" + tableData.getProcessId() + "</p>");
                tableRow.append("</td>");
                
                tableRow.append("<td class=\"mobile-only half-width\">");
                tableRow.append("<p class=\"mobile-heading\">User").append("<span class=\"info-tooltip\">")
                .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                .append("<span class=\"tooltip\" role=\"tooltip\">This is the \"effective\" username (which maps to a user ID) of the user who started the process. Linux assigns a real user ID and an effective user ID to processes; the latter allows a process to act on behalf of another user. (For example, a non-root user can elevate to root in order to install a package.)</span>")
                .append("</span></p>");
                tableRow.append("</td>");
    
                tableRow.append("<td>");
                tableRow.append("<p>" + (StringUtil.isValid(tableData.getUser()) ? escapeHtml(tableData.getUser()) : DashboardCompareReportHTMLBuilder.NO_DATA_CELL) + "</p>");
                tableRow.append("</td>");
    
                tableRow.append("<td class=\"mobile-only half-width\">");
                tableRow.append("<p class=\"mobile-heading\">Command").append("<span class=\"info-tooltip\">")
                .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                .append("<span class=\"tooltip\" role=\"tooltip\">Complete command line arguments with which this process was started.</span>")
                .append("</span></p>");
                tableRow.append("</td>");
    
                tableRow.append("<td>");
                tableRow.append("<a class=\"has-overflow-tooltip is-command underline\" href=\"#command\" id=\"modal" + i +"\" rel=\"modal:open\" data-report-id=\"" + table + "\" onclick=\"setCommand('modal" + i +"')\">")
                .append(escapeHtml(tableData.getCommand()))
                .append("</a>");
                tableRow.append("</td>");
            }
    
            // The CPU header cell is full width on Linux and half width otherwise, matching the
            // layout chosen above.
            tableRow.append((ycResult.getTopResult().getTopDataType().equals(OSType.LINUX)) ? "<td class=\"mobile-only\">" : "<td class=\"mobile-only half-width\">");
            tableRow.append("<p class=\"mobile-heading\">CPU Utilization").append("<span class=\"info-tooltip\">")
            .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
            .append("<span class=\"tooltip\" role=\"tooltip\">Percentage of CPU consumed by this process when the incident was reported</span>")
            .append("</span></p>");
            tableRow.append("</td>");
            tableRow.append("<td>");
            // Windows gets one progress bar plus a percentage. Every other type gets an average
            // text with inline alerts and a per-sample chart.
            if(ycResult.getTopResult().getTopDataType().equals(OSType.WINDOWS)) {
                tableRow.append("<div class=\"util\"><div class=\"progress\">")
                .append("<div class=\"progress-bar d-h12\">")
                .append("<div class=\"progress-info\" style=\"width: " + (tableData.getCpu() > 100.0F ? 100.0F : tableData.getCpu()) + "%\">")
                .append("<span class=\"progress-made\"></span>\n")
                .append("</div>")
                .append("</div>")
                .append("</div>")
                .append("<p>" + DataFormatter.decimalFormat(tableData.getCpu()) + "%</p>")
                .append("</div>");
                
                // Only CPU-related RCA messages are added here; buildAlerts filters the row's
                // items by the "CPU" substring.
                if(tableData.getRCAReportItems() != null) {
                    buildAlerts(tableRow, ycResult.getRcaReport(), tableData.getRCAReportItems(), "CPU");
                }
            }
            else {
                tableRow.append("<div class=\"text\">")
                .append("<p> Average: " + DataFormatter.decimalFormat(tableData.getCpu()) + "%</p>");

                if(tableData.getRCAReportItems() != null) {
                buildAlerts(tableRow, ycResult.getRcaReport(), tableData.getRCAReportItems(), "CPU");
                }
                tableRow.append("</div>");

                if(tableData.getCpuStats() != null && tableData.getCpuStats().isEmpty() == Boolean.FALSE) {
                    // A hyphen is not allowed in a JavaScript identifier, and the div id doubles
                    // as the chart function name, so a pid of -1 becomes the id "CPU_minus_1".
                    String cpuId = String.valueOf(tableData.getProcessId());
                    cpuId = cpuId.replace("-", "_minus_");
                    String cpuDivId = "CPU" + cpuId;
                    tableRow.append("<div class=\"chart-container\"><div class=\"chart-wrapper\" id=\"" + cpuDivId + "\"></div></div>")
                    .append(buildStatsJS(cpuDivId, tableData.getCpuStats()));
                }
                else {
                    // Without samples, a padded dash takes the chart's place, so the row keeps its
                    // height.
                    tableRow.append("<div class=\"chart-container\"><div class=\"chart-wrapper\" style=\"padding-top:65px;\">-</div></div>");
                }
            }
            tableRow.append("</td>");
            tableRow.append((ycResult.getTopResult().getTopDataType().equals(OSType.LINUX)) ? "<td class=\"mobile-only\">" : "<td class=\"mobile-only half-width\">");
            tableRow.append("<p class=\"mobile-heading\">Memory Utilization").append("<span class=\"info-tooltip\">")
            .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
            .append("<span class=\"tooltip\" role=\"tooltip\">Percentage of Memory consumed by this process when the incident was reported</span>")
            .append("</span></p>");
            tableRow.append("</td>");
            tableRow.append("<td>");
            // Windows memory is treated as a byte count, cast to long and formatted as a size.
            // Other types treat it as a percentage with a chart, as CPU does.
            if(ycResult.getTopResult().getTopDataType().equals(OSType.WINDOWS)) {
                tableRow.append("<p>" + BytesFormatter.toStringInputInBytes((long) tableData.getMemory())  + "</p>");
            }
            else {
                tableRow.append("<div class=\"text\">")
                .append("<p>Average: " + DataFormatter.decimalFormat(tableData.getMemory()) + "%</p>");
                if(tableData.getRCAReportItems() != null) {
                    buildAlerts(tableRow, ycResult.getRcaReport(), tableData.getRCAReportItems(), "Memory");
                }
                tableRow.append("</div>");
                if(tableData.getMemoryStats() != null && tableData.getMemoryStats().isEmpty() == Boolean.FALSE) {
                    String memId = String.valueOf(tableData.getProcessId());
                    memId = memId.replace("-", "_minus_");
                    // "Mem" prefix keeps this chart's element id and function name distinct from
                    // the "CPU" one built for the same pid.
                    String memDivId = "Mem" + memId;
                    tableRow.append("<div class=\"chart-container\"><div class=\"chart-wrapper\" id=\"" + memDivId + "\"></div></div>")
                    .append(buildStatsJS(memDivId, tableData.getMemoryStats()));
                }
                else {
                    tableRow.append("<div class=\"chart-container\"><div class=\"chart-wrapper\" style=\"padding-top:65px;\">-</div></div>");
                }
            }
            tableRow.append("</td>")
                    .append("</tr>");
            return tableRow;
        } 
        catch (Exception e) {
            s_logger.error("Failed to build Process table rows: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Commands of 17 characters or fewer are returned escaped and unwrapped. Longer ones get a
     * location div, optionally a modal link, and an overflow tooltip.
     */
    public static String buildToolTipContent(String command, int id, boolean isCommandColumn) {
        if(command.length() > 17) {
            StringBuilder cmdModal = new StringBuilder();
            cmdModal.append("<div class=\"location\">");
                // Only the command column links to the modal; in other columns the escaped text is
                // shown as is.
                if(isCommandColumn) {
                    cmdModal.append("<a href=\"#command\" id=\"modal" + id +"\" rel=\"modal:open\" data-report-id=\"" + escapeHtml(command) + "\" onclick=\"setCommand('modal" + id +"')\">")
                    .append(escapeHtml(command))
                    .append("</a>");
                }
                else {
                    cmdModal.append(escapeHtml(command));
                }
                
            cmdModal.append("</div>")
            .append("<span class=\"tooltip\">")
                .append(escapeHtml(command.length() > 150 ? (command.substring(0, 140) + "...") : command))
                .append("</span>");
            return cmdModal.toString();
        }
        return escapeHtml(command);
    }

    /**
     * Replaces the five HTML-significant characters with entities, so the text can sit in element
     * content or in a single- or double-quoted attribute; null passes through as null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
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

    private static String escapeJs(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            switch (c) {
                // Backslash is handled as its own case so a backslash already in the input cannot
                // combine with the next character into a new escape.
                case '\\': out.append("\\\\"); break;
                case '\'': out.append("\\'"); break;
                case '"': out.append("\\\""); break;
                case '<': out.append("\\u003c"); break;
                case '>': out.append("\\u003e"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Appends inline RCA messages to the caller's builder. Each index is looked up in the report,
     * and only descriptions containing usageType (case-sensitive, for example "CPU" or "Memory")
     * are kept.
     */
    public static void buildAlerts(StringBuilder builder, ProblemPrinter rcaReport, List<Integer> rcaReportItems, String usageType) {
        // Null or empty item lists add nothing.
        if(rcaReportItems == null || rcaReportItems.size() == 0) {
            return;
        }
        
        try {
            ProblemCountDescription rcaReportItem;
            for(Integer index: rcaReportItems) {
                rcaReportItem = rcaReport.getProblemDescription(index.intValue());

                // Substring filter: one problem list can serve both the CPU and the memory columns
                // without each message showing up twice.
                if(rcaReportItem.getDescription().contains(usageType) == Boolean.FALSE) {
                    continue;
                }

                // DANGER renders as an error paragraph and WARNING as a warning paragraph; any
                // other severity is dropped. The paragraph id is the problem's process error
                // counter.
                if(rcaReportItem.getSeverity().equals(Severity.DANGER)) {
                    builder.append("<p class=\"notification-message-inline error\" id='" + rcaReportItem.getProcessErrorCounter() + "'>" + rcaReportItem.getDescription() + "</p>");
                }
                if(rcaReportItem.getSeverity().equals(Severity.WARNING)) {
                    builder.append("<p class=\"notification-message-inline warning\" id='" + rcaReportItem.getProcessErrorCounter() + "'>" + rcaReportItem.getDescription() + "</p>");
                }
            }
        } catch(Exception e) {
            s_logger.error("Failed to build Alerts: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Produces a comma-separated run of JavaScript point objects, one per task type with a
     * non-zero count, for example "{y: 3, name: 'running', toolTipContent: 'running : 3'}, ".
     */
    public static String buildTaskTypeCountJSON(List<TaskTypeCount> taskTypeCount) {
        try {
            if(taskTypeCount == null || taskTypeCount.isEmpty()) {
                return "";
            }
            
            // Sorts the caller's list in place by TaskTypeCount's natural order, so the caller
            // sees the new order too.
            Collections.sort(taskTypeCount);
            StringBuilder JSONBuilder = new StringBuilder();
            Iterator<TaskTypeCount>  taskTypeItr = taskTypeCount.iterator();
            TaskTypeCount taskType;
            while(taskTypeItr.hasNext()) {
                taskType = taskTypeItr.next();
                // Zero-count types are skipped so they do not show up as empty slices or labels.
                if(taskType.getCount() == 0) {
                    continue;
                }
                
                JSONBuilder.append("{y: ").append(taskType.getCount())
                            .append(", name: '").append(taskType.getTaskType())
                            .append("', toolTipContent: '" + taskType.getTaskType() + " : " + taskType.getCount() + "'}, \n");
            }
    
            return JSONBuilder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to buildTaskTypeCountJSON(): " + ExceptionUtil.getDetails(e));
            return "";
        }
    }

    /**
     * Each CPU usage type becomes one point. The label is the raw enum constant in compare reports
     * and the readable name otherwise, while the tooltip always uses the readable name. For us at
     * 12.5 outside a compare report: {y: 12.5, label: 'User(us)', toolTipContent: 'User(us) :
     * {y}%'}.
     */
    public static String buildCPUStatsJSON(List<CPUTypeUsage> CPUTypes, boolean isCompareReport) {
        StringBuilder JSONBuilder = new StringBuilder();
        try {
            for(CPUTypeUsage CPUType:CPUTypes) {
                JSONBuilder.append("{y: " + CPUType.getUsage() + ", label: '" + (isCompareReport ? CPUType.getCpuType() : getCPUTypeName(CPUType.getCpuType())) + "', toolTipContent: '" + getCPUTypeName(CPUType.getCpuType()) + " : {y}%'},");
            }
        }
        catch(Exception e) {
            s_logger.error("Failed to buildCPUStatsJSON(): " + ExceptionUtil.getDetails(e));
        }

        return JSONBuilder.toString();
    }

    /**
     * Maps each top CPU state abbreviation to a readable name that keeps the abbreviation in
     * brackets; any constant not listed maps to an empty string.
     */
    private static String getCPUTypeName(CPUType cpuType) {
        switch (cpuType) {
            case us:
                return "User(us)";
            case sy:
                return "System(sys)";
            case ni:
                return "Nice(ni)";
            case id:
                return "Idle(id)";
            case wa:
                return "Waiting(wa)";
            case hi:
                return "Hardware Interrupt(hi)";
            case si:
                return "Software Interrupt(si)";
            case st:
                return "Stolen(st)";
            default:
                return "";
        }
    }

    /**
     * Builds up to 15 bar points of process count per user, in the list's existing order. User
     * names are JavaScript-escaped because they go inside single-quoted literals.
     */
    public static String buildUserTaskCountJSON(List<ProcessesByUser> userTaskCount) {
        try {
            StringBuilder JSONBuilder = new StringBuilder();
            int counter = 0;
            for(ProcessesByUser processesByUser:userTaskCount) {
                JSONBuilder.append("{y: " + processesByUser.getProcessCount() + ", label: '" + escapeJs(processesByUser.getUserName()) + "' }, \n");
                // The counter is incremented after each append, so the loop stops right after the
                // 15th entry.
                if(++counter == 15) {
                    break;
                }
            }
    
            return JSONBuilder.toString();
        }
        catch(Exception e) {
            s_logger.error("Failed to buildUserTaskCountJSON(): " + ExceptionUtil.getDetails(e));
            return "";
        }
    }

    /**
     * The MEM_STATS line type selects the memory/swap RCA items, and every other line type selects
     * the CPU items. Unlike buildAlerts, no description filter is applied.
     */
    public static String buildProblemsStatements(YCrashResult ycResult, TopUnixParser.LineType lineType) {
        StringBuilder problemBuilder = new StringBuilder();
        try {
            List<Integer> rcaReportItems = (lineType == TopUnixParser.LineType.MEM_STATS) ? 
                                            ycResult.getTopResult().getRcaReportMemSwapItems() : 
                                            ycResult.getTopResult().getRcaReportCPUItems();

            ProblemCountDescription rcaReportItem;
            for(Integer problemCounter:rcaReportItems) {
                rcaReportItem = ycResult.getRcaReport().getProblemDescription(problemCounter);
                // Same severity rule as buildAlerts: DANGER becomes an error paragraph, WARNING a
                // warning paragraph, and other severities are left out.
                if(rcaReportItem.getSeverity().equals(Severity.DANGER)) {
                    problemBuilder.append("<p class=\"notification-message-inline error\" id='" + rcaReportItem.getProcessErrorCounter() + "' >" + rcaReportItem.getDescription() + "</p>");
                }
                if(rcaReportItem.getSeverity().equals(Severity.WARNING)) {
                    problemBuilder.append("<p class=\"notification-message-inline warning\" id='" + rcaReportItem.getProcessErrorCounter() + "'> " + rcaReportItem.getDescription() + "</p>");
                }
            }
        }
        catch(Exception e) {
            s_logger.error("Failed to buildProblemsStatements(): " + ExceptionUtil.getDetails(e));
        }
        return problemBuilder.toString();
    }

    /**
     * Flattens the device-level problem map and then the warning map into list items, so all error
     * items come before all warning items. Within each map, order follows the map's key iteration
     * and then each list's order.
     */
    public static String buildAllAlerts(ProblemPrinter problems) {
        StringBuilder alerts = new StringBuilder();
        try {
            Map<Pattern.Effect, List<ProblemCountDescription>> problem = problems.getDeviceProblemCountMap();
            for(Pattern.Effect effect: problem.keySet()) {
                for(ProblemCountDescription desc:problem.get(effect)) {
                    // The detailed description is appended without escaping, so any markup it
                    // contains is kept.
                    alerts.append("<li class=\"issue-error\"><p>").append(desc.getDetailedDescription()).append("</p></li>");
                }
            }

            Map<Pattern.Effect, List<ProblemCountDescription>> warning = problems.getDeviceWarningCountMap();
            for(Pattern.Effect effect: warning.keySet()) {
                for(ProblemCountDescription desc: warning.get(effect)) {
                    alerts.append("<li class=\"issue-warning\"><p>").append(desc.getDetailedDescription()).append("</p></li>");
                }
            }
        } catch(Exception e) {
            s_logger.error("Failed to buildAllAlerts(): " + ExceptionUtil.getDetails(e));
        }
        return TextUtil.replaceLastStringOccurance(alerts.toString(), "<hr/>", "");
    }

    /**
     * Labels load averages by position as 1, 5 and 15 minutes, matching top's three load figures;
     * the first value gets "1 Min".
     */
    public static String buildLoadAveragesJSON(List<Float> loadAverages) {
        try {
            StringBuilder JSONBuilder = new StringBuilder();
            int min = 0;
            int[] mins = {1, 5, 15};
            for(Float loadAverage: loadAverages) {
                // A fourth value would index past the three-element mins array. The catch below
                // then returns an empty string, and the points already built are lost.
                JSONBuilder.append("{y: " + loadAverage + ", label: '" + mins[min++] + " Min' }, \n");
            }
    
            return JSONBuilder.toString();
        }
        catch(Exception e) {
            s_logger.error("Failed to buildLoadAveragesJSON(): " + ExceptionUtil.getDetails(e));
            return "";
        }
    }

    /**
     * Thread-mode top data gets the thread subtitle; otherwise the process subtitle is used.
     */
    public static String getSubTitle(YCrashResult ycResult) {
        if(ycResult.getTopResult().isThreads()) {
            return THREADS_SUBTITLE;
        }
        return PROCESS_SUBTITLE;
    }
}
