/*
 * Splits df file-system records into those whose used value reaches the app's disk threshold and
 * the rest. The breaching records are reported as RCA items and placed first. analyze runs
 * findBreaches first, which removes the breaching records from the caller's list as it collects
 * them. It then sorts what remains by raw total. The caller's list is therefore changed, and the
 * returned list is a new one.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;
import com.renvalor.ycrash.util.YCUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Disk usage (df) data analyzer.
 */
public class DFAnalyzer {

    private static final Logger s_logger = LogManager.getLogger(DFAnalyzer.class);

    public static final int MAX_ROWS = 6;

    /**
     * Process the DFData: breached file systems first, then the rest sorted.
     * @param dfDatas
     * @param rcaReport
     * @param request
     * @return complete file system list
     */
    public static List<DFData> analyze(List<DFData> dfDatas, ProblemPrinter rcaReport, HttpServletRequest request) {
        // Null or empty input is returned as is, without building a new list.
        List<DFData> result = dfDatas;
        List<DFData> breachedRecords;
        if(dfDatas == null || dfDatas.size() == 0) {
            return result;
        }
        // After this call dfDatas holds only non-breaching records, so the two addAll calls below
        // never add a record twice.
        breachedRecords = findBreaches(dfDatas, rcaReport, request);
        sort(dfDatas);

        result = new ArrayList<>(dfDatas.size());
        result.addAll(breachedRecords);
        result.addAll(dfDatas);
        return result;
    }

    /**
     * Look for disk usage breaches.
     * @param dfDatas
     * @param rcaReport
     * @param request
     */
    private static List<DFData> findBreaches(List<DFData> dfDatas, ProblemPrinter rcaReport, HttpServletRequest request) {
        // If an error stops the loop partway, records already removed are in this list and are
        // still returned, so none are lost.
        List<DFData> breachedRecords = new ArrayList<>();
        try {
            String url = ReportURL.disk.get(request);
            String appName = YCUtil.appName(request);
            float thresholdDisk = Threshold.DISK_PERCENTAGE.value(appName, request);

            Iterator<DFData> iterator = dfDatas.iterator();
            while(iterator.hasNext()) {
                DFData dfData = iterator.next();
                // The comparison is inclusive: with a threshold of 80, a used value of 80 counts
                // as a breach.
                if (dfData.getUsed() >= thresholdDisk) {
                    ProblemCountDescription rcaReportItem = RCAReportItemFactoryYC.buildDiskUsageItem(rcaReport, appName, url, dfData.getUsed(), dfData.getFileSystem(), request);
                    dfData.addRCAReportItem(rcaReportItem.getCounter());
                    breachedRecords.add(dfData);
                    // Removing through the iterator keeps the loop valid while it shrinks the
                    // caller's list.
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to find breaches: " + ExceptionUtil.getDetails(e));
        }
        return breachedRecords;
    }

    /**
     * Sort the data. Bigger total first.
     * @param dfDatas
     */
    private static void sort(List<DFData> dfDatas) {
        try {
            Collections.sort(dfDatas, new Comparator<DFData>() {
                @Override
                public int compare(DFData o1, DFData o2) {
                    // Larger raw totals sort first; for example, totals 100, 500 and 300 become
                    // 500, 300, 100, and equal totals keep their order because the sort is stable.
                    return o2.getRawTotal() > o1.getRawTotal() ? 1 : (o2.getRawTotal() < o1.getRawTotal() ? -1 : 0);
                }
            });
        } catch (Exception e) {
            s_logger.error("Failed to sort: " + ExceptionUtil.getDetails(e));
        }
    }
}
