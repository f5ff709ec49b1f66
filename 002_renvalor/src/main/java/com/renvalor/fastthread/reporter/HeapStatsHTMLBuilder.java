/*
 * Produces the HTML table rows for a JVM memory summary, plus the yes/no checks a page can use to
 * decide which sections to show. toHeapStatsContent emits one three-cell row per positive region:
 * a label, the allocated size, and the used size taken from the matching peak value, all formatted
 * by BytesFormatter. After the perm or metaspace row it adds a total row built from getHeapSize
 * and getPeakHeapSize. The rows carry no table wrapper, and null stats or any exception give an
 * empty string.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.heaphero.entity.ObjectStatistics;
import com.renvalor.util.ExceptionUtil;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds HeapStats HTML.
 *
 */
public class HeapStatsHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(HeapStatsHTMLBuilder.class);

    /**
     * Returns false for null stats or when the young, old, perm and metaspace sizes are all zero.
     * The overall size is not consulted, so stats that carry only an overall size count as
     * unavailable.
     */
    public static boolean isHeapInfoAvailable(JVMHeapStats heapStats) {
        if(heapStats == null) {
            return Boolean.FALSE;
        }

        if(heapStats.getYoungGenSize() == 0 &&
                heapStats.getOldGenSize() == 0 &&
                heapStats.getPermGenSize() == 0 &&
                heapStats.getMetaSpaceSize() == 0) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Returns true when the property map has at least one entry. An exception raised by the checks
     * is swallowed and the method falls through to true.
     */
    public static boolean isSystemPropertiesExists(Map<String, String> systemProperties) {
        try {
            if (systemProperties == null || systemProperties.isEmpty()) {
                return Boolean.FALSE;
            }
        } catch (Exception e) {}
        return Boolean.TRUE;
    }

    /**
     * Same rule as isSystemPropertiesExists, applied to the list of flags: null or empty gives
     * false, anything else true.
     */
    public static boolean isFlagsExists(List<String> flags) {
        try {
            if (flags == null || flags.isEmpty()) {
                return Boolean.FALSE;
            }
        } catch (Exception e) {}
        return Boolean.TRUE;
    }

    /**
     * Same null-or-empty rule, applied to the class histogram entries.
     */
    public static boolean isHistogramExists(List<ObjectStatistics> objStats) {
        try {
            if (objStats == null || objStats.isEmpty()) {
                return Boolean.FALSE;
            }
        } catch (Exception e) {}
        return Boolean.TRUE;
    }

    public static String toHeapStatsContent(JVMHeapStats heapStats) {
        try {
            StringBuilder builder = new StringBuilder();

            if(heapStats == null) {
                return "";
            }

            // Each region row is written only when its allocated size is positive, and the used
            // cell takes the peak value. For example, young allocated 256 MB with a peak of 180 MB
            // shows the formatted 256 MB and 180 MB.
            if(heapStats.getYoungGenSize() > 0) {
                builder.append("<tr>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Generation</p>")
                        .append("<div class=\"cell-content\">Young Generation</div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Allocated</p>")
                        .append("<div class=\"cell-content\">")
                        .append(BytesFormatter.toString(heapStats.getYoungGenSize()))
                        .append("</div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Used</p>")
                        .append("<div class=\"cell-content\">")
                        .append(BytesFormatter.toString(heapStats.getPeakYoungGenSize()))
                        .append("</div>")
                        .append("</td>")
                        .append("</tr>")
                ;
            }
            // The old generation row is written independently of the young row, so stats with both
            // sizes give two separate rows.
            if(heapStats.getOldGenSize() > 0) {
                builder.append("<tr>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Generation</p>")
                        .append("<div class=\"cell-content\">Old Generation</div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Allocated</p>")
                        .append("<div class=\"cell-content\">")
                        .append(BytesFormatter.toString(heapStats.getOldGenSize()))
                        .append("</div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Used</p>")
                        .append("<div class=\"cell-content\">")
                        .append(BytesFormatter.toString(heapStats.getPeakOldGenSize()))
                        .append("</div>")
                        .append("</td>")
                        .append("</tr>")
                ;
            }

            //Total
            if(heapStats.getYoungGenSize() == 0 && heapStats.getOldGenSize() == 0 && heapStats.getOverallSize() > 0) {
                // Fallback row when neither generation is split out. The combined heap appears as
                // one row only when young and old are both zero and the overall size is positive,
                // so it never appears alongside the per-generation rows.
                builder.append("<tr>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Generation</p>")
                        .append("<div class=\"cell-content\">Young + Old Gen</div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Allocated</p>")
                        .append("<div class=\"cell-content\">")
                        .append(BytesFormatter.toString(heapStats.getOverallSize()))
                        .append("</div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Used</p>")
                        .append("<div class=\"cell-content\">")
                        .append(BytesFormatter.toString(heapStats.getPeakOverallSize()))
                        .append("</div>")
                        .append("</td>")
                        .append("</tr>")
                ;
            }

            // Writes the perm region row followed by a total row. The total adds the perm size to
            // getHeapSize: overall 0, young 256 MB, old 768 MB and perm 128 MB give 1152 MB
            // allocated. The used total adds peak perm to getPeakHeapSize the same way.
            if(heapStats.getPermGenSize() > 0) {
                builder.append("<tr>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Generation</p>")
                        .append("<div class=\"cell-content\">Perm Generation</div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Allocated</p>")
                        .append("<div class=\"cell-content\">")
                        .append(BytesFormatter.toString(heapStats.getPermGenSize()))
                        .append("</div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Used</p>")
                        .append("<div class=\"cell-content\">")
                        .append(BytesFormatter.toString(heapStats.getPeakPermGenSize()))
                        .append("</div>")
                        .append("</td>")
                        .append("</tr>");

                //Total
                builder.append("<tr>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Generation</p>")
                        .append("<div class=\"cell-content\">Total</div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Allocated</p>")
                        .append("<div class=\"cell-content\">")
                        .append(BytesFormatter.toString(getHeapSize(heapStats) + heapStats.getPermGenSize()))
                        .append("</div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Used</p>")
                        .append("<div class=\"cell-content\">")
                        .append(BytesFormatter.toString(getPeakHeapSize(heapStats) + heapStats.getPeakPermGenSize()))
                        .append("</div>")
                        .append("</td>")
                        .append("</tr>")
                ;
            }

            // Metaspace gets the same pair of rows as perm, with its total adding metaspace to the
            // heap size. When both perm and metaspace are positive, two total rows appear, each
            // combining the heap with only its own region.
            if(heapStats.getMetaSpaceSize() > 0) {
                builder.append("<tr>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Generation</p>")
                        .append("<div class=\"cell-content\">Meta Space</div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Allocated</p>")
                        .append("<div class=\"cell-content\">")
                        .append(BytesFormatter.toString(heapStats.getMetaSpaceSize()))
                        .append("</div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Used</p>")
                        .append("<div class=\"cell-content\">")
                        .append(BytesFormatter.toString(heapStats.getPeakMetaSpaceSize()))
                        .append("</div>")
                        .append("</td>")
                        .append("</tr>")
                ;

                //Total
                builder.append("<tr>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Generation</p>")
                        .append("<div class=\"cell-content\">Total</div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Allocated</p>")
                        .append("<div class=\"cell-content\">")
                        .append(BytesFormatter.toString(getHeapSize(heapStats) + heapStats.getMetaSpaceSize()))
                        .append("</div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">Used</p>")
                        .append("<div class=\"cell-content\">")
                        .append(BytesFormatter.toString(getPeakHeapSize(heapStats) + heapStats.getPeakMetaSpaceSize()))
                        .append("</div>")
                        .append("</td>")
                        .append("</tr>")
                ;
            }
            return builder.toString();
        } catch (Exception e) {
            // Any failure while reading stats or formatting is logged and control falls to the
            // empty-string return, so a caller never receives partial rows.
            s_logger.error("Failed to build JVM Heap Size HTML" + ExceptionUtil.getDetails(e));
        }

        return "";
    }

    /**
     * Heap size for the totals: the overall size wins when it is non-zero, otherwise young plus
     * old is used. Overall 2048 returns 2048 whatever the generations hold, while overall 0 with
     * young 256 and old 768 returns 1024.
     */
    public static Long getHeapSize(JVMHeapStats heapStats) {
        if(heapStats.getOverallSize() != 0) {
            return heapStats.getOverallSize();
        }

        return heapStats.getYoungGenSize() + heapStats.getOldGenSize();
    }

    /**
     * Peak counterpart of getHeapSize: a non-zero peak overall size is returned as is, otherwise
     * peak young plus peak old is summed.
     */
    public static Long getPeakHeapSize(JVMHeapStats heapStats) {
        if(heapStats.getPeakOverallSize() != 0) {
            return heapStats.getPeakOverallSize();
        }

        return heapStats.getPeakYoungGenSize() + heapStats.getPeakOldGenSize();
    }
}
