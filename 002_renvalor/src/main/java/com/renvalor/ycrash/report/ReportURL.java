/*
 * Maps each report tab to the page URLs that serve it and builds that tab's link from the current
 * request. The first string of a constant is its link target. All of its strings are used to mark
 * the tab active and, cut at the first '?', to fill a lookup of report paths. get chooses the
 * target and sends gc, thread-dump and heap-dump links to no-data, tracker or alternative pages
 * when a license check fails or report data is missing. suffixURL then adds the request's report
 * parameters, and the path lookup is a static map built during enum initialisation.
 */
package com.renvalor.ycrash.report;

import com.renvalor.entity.Org;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum ReportURL {
    overview("yc-report.jsp?"),
    /**
     * Strings after the first are only matched, never linked. Here the page name and the
     * dumpType=gc query fragment make the gc tab active on any URL containing them.
     */
    gc("yc-load-report-gc?","diamondgc-report.jsp","dumpType=gc"),
    threadDump("yc-load-report-ft?","ft-thread-report-multi.jsp","ft-thread-report.jsp","dumpType=td"),
    top("yc-report-top.jsp?"),
    disk("yc-report-df.jsp?"),
    netStat("yc-report-netStat.jsp?"),
    vmStat("yc-report-vmstat.jsp?"),
    kernel("yc-report-kernel.jsp?"),
    applog("yc-report-applog.jsp?"),
    /**
     * The first string is still the target. The trimmed-heap page is listed here too, so that page
     * marks both heapDump and trimmedHeap active.
     */
    heapDump("yc-load-report-hd?", "dumpType=hd","heap-report2_0.jsp","yc-report-trimmed-heap.jsp?","heap-report-wc.jsp"),
    trimmedHeap("yc-report-trimmed-heap.jsp?");

    private static final Logger s_logger = LogManager.getLogger(ReportURL.class);

    public static final String FAULT="fault";

    /**
     * The fault variants below add &fault=t to the matching no-data URL, e.g. FAULT_GC_REPORT_URL
     * is yc-report-no-data.jsp?dumpType=gc&fault=t.
     */
    public static final String FAULT_PARAM="&"+FAULT+"=t";
    public static final String NO_DATA_GC_REPORT_URL="yc-report-no-data.jsp?dumpType=gc";
    public static final String NO_DATA_FT_REPORT_URL="yc-report-no-data.jsp?dumpType=td";
    public static final String NO_DATA_HD_REPORT_URL="yc-report-no-data.jsp?dumpType=hd";
    public static final String HD_ANALYSIS_TRACKER= "yc-hd-analysis-tracker.jsp?dumpType=hd&inProgress=t";
    public static final String NO_LICENSE_PARAM="&noLicense=true";
    public static final String FAULT_GC_REPORT_URL=NO_DATA_GC_REPORT_URL + FAULT_PARAM;
    public static final String FAULT_FT_REPORT_URL=NO_DATA_FT_REPORT_URL + FAULT_PARAM;
    public static final String FAULT_HD_REPORT_URL=NO_DATA_HD_REPORT_URL + FAULT_PARAM;

    /**
     * Evaluated after all constants exist, because Java initialises enum constants before the
     * other static fields, so values() inside initReportLinkList already returns every constant.
     */
    private static Map<String, Boolean> reportUrls = initReportLinkList();

    /**
     * getUrlPrefix and get read element 0, so each constant needs at least one string.
     */
    ReportURL(String... urlPrefixes){
        this.urlPrefixes = urlPrefixes;
    }
    private String[] urlPrefixes;

    public String[] getUrlPrefixes() {
        return urlPrefixes;
    }

    public String getUrlPrefix(){
        return urlPrefixes[0];
    }

    public String get(HttpServletRequest request){
       return get(null, request);
    }

    /**
     * Chooses the page for this tab and passes it to suffixURL. result may be null, in which case
     * the existence checks fall back to the files the request points at. Any exception is logged
     * and gives an empty string.
     */
    public String get(YCrashResult result, HttpServletRequest request){
        try{
            String uPrefix=null;
            switch(this){
                case gc:
                    // A missing license takes priority over report data and leads to the no-data
                    // page with &noLicense=true.
                    if(!LCFilter.isGCLicense()){
                        uPrefix=NO_DATA_GC_REPORT_URL+NO_LICENSE_PARAM;
                    } else {
                        uPrefix=doesGCReportExist(result, request)?urlPrefixes[0]:NO_DATA_GC_REPORT_URL;
                    }
                    break;
                case threadDump:
                    if(!LCFilter.isFTLicense()){
                        uPrefix=NO_DATA_FT_REPORT_URL+NO_LICENSE_PARAM;
                    } else {
                        uPrefix=doesTDReportExist(result, request)?urlPrefixes[0]:NO_DATA_FT_REPORT_URL;
                    }
                    break;
                case heapDump:
                    //check for license first
                    if(!LCFilter.isHHLicense()){
                        uPrefix=NO_DATA_HD_REPORT_URL+NO_LICENSE_PARAM;
                    } else if(doesHDReportExist(result, request,Boolean.FALSE) && ReportBuilder.isValidHDResponse(request)){
                        uPrefix=urlPrefixes[0];
                    } else if(ReportBuilder.doesHDAnalysisInProgressFileExist(request)){
                        StringBuilder urlPrefixBuilder = new StringBuilder(HD_ANALYSIS_TRACKER);
                        boolean isNewHDReport=ReportBuilder.isNewHDReport(request);
                        if(isNewHDReport){
                            urlPrefixBuilder.append("&")
                                    .append("isWCReport").append("=").append("true");
                        }
                        uPrefix=urlPrefixBuilder.toString();
                    } else if(ReportBuilder.doesIndexFilesExists(request, Boolean.FALSE.booleanValue())){
                        // urlPrefixes[0] ends in '?', so this gives
                        // yc-load-report-hd?isWCReport=true, and suffixURL then joins the other
                        // parameters with '&'.
                        StringBuilder urlPrefixBuilder = new StringBuilder(urlPrefixes[0]);
                        urlPrefixBuilder.append("isWCReport").append("=").append("true");
                        uPrefix=urlPrefixBuilder.toString();
                    } else if(ReportBuilder.doesHDSubFileExist(request)){
                        uPrefix=ReportURL.trimmedHeap.getUrlPrefix();
                    } else {
                        uPrefix=NO_DATA_HD_REPORT_URL;
                        // With no heap data, the no-data link carries errorRedirect=popup when a
                        // thread-dump report exists and errorRedirect=docs otherwise.
                        uPrefix=uPrefix+(doesTDReportExist(result, request)?"&errorRedirect=popup":"&errorRedirect=docs");
                    }
                    break;
                default: uPrefix=urlPrefixes[0];break;
            }

            return suffixURL(uPrefix, request);
        } catch (Exception e){
            s_logger.error("Failed to build getOverviewURL: " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * A non-null GC result counts as existing without any file check; only otherwise is the
     * request's GC file checked. doesTDReportExist follows the same pattern for thread dumps.
     */
    public static boolean doesGCReportExist(YCrashResult result, HttpServletRequest request){
        if(result!=null && result.getGcResult()!=null){
            return true;
        }
        return ReportBuilder.doesGCFileExist(request);

    }

    public static boolean doesTDReportExist(YCrashResult result, HttpServletRequest request){
        if(result!=null && result.getThreadResult()!=null){
            return true;
        }
        return ReportBuilder.doesTDFileExist(request);

    }

    /**
     * Unlike the GC and thread-dump checks, failures here are logged and then rethrown. Whether
     * the file check itself may throw is controlled by shouldThrowError, which get passes as
     * false.
     */
    public static boolean doesHDReportExist(YCrashResult result, HttpServletRequest request, boolean shouldThrowError){
        try {
            if (result != null && result.getHeapResult() != null) {
                return true;
            }
            return ReportBuilder.doesHDFileExist(request, shouldThrowError);
        } catch (Exception e){
            s_logger.error("Failed to check HDReportExist - " + ExceptionUtil.getDetails(e));
            throw e;
        }

    }

    /**
     * Joins prefix and parameters directly when the prefix already ends in '?' and with '&'
     * otherwise. For example, yc-report.jsp? gives yc-report.jsp?ou=..., while
     * yc-report-no-data.jsp?dumpType=gc gives yc-report-no-data.jsp?dumpType=gc&ou=....
     */
    public static String suffixURL(String uPrefix, HttpServletRequest request){//don't add suffix if URL is invalid.
        if(StringUtil.isValid(uPrefix)){
            return new StringBuilder(uPrefix).append(
                uPrefix.endsWith("?")?"":"&"
            ).append(getReportParameters(request)).toString();
        }
        return "";
    }

    /**
     * NOT_ACTIVE, NONE and NO_PARAM are all the empty string; ACTIVE is the value isActive returns
     * for a tab that matches the current page.
     */
    public static final String NOT_ACTIVE="";
    public static final String ACTIVE="active";
    public static final String NONE="";
    public static final String NO_PARAM="";
    /**
     * Checks each of this tab's strings as a plain substring of the full request URL, query
     * included. Several tabs can match at once: on the trimmed-heap page, both heapDump and
     * trimmedHeap return ACTIVE.
     */
    public String isActive(HttpServletRequest request){
        try {
            String url = getFullURL(request);

            for(String urlPrefix: urlPrefixes){
                if(url.contains(urlPrefix)){
                    return ACTIVE;
                }
            }
            return NOT_ACTIVE;

        } catch (Exception e){
            s_logger.error("Failed to build isActive: " + ExceptionUtil.getDetails(e));
        }
        return NOT_ACTIVE;
    }

    /**
     * Rebuilds the URL as requested: the request URL, then '?' and the raw query string only when
     * a query string exists.
     */
    public static String getFullURL(HttpServletRequest request) {
        StringBuilder requestURL = new StringBuilder(request.getRequestURL().toString());
        String queryString = request.getQueryString();

        return queryString == null ? requestURL.toString() : requestURL.append('?').append(queryString).toString();
    }


    /**
     * Returns &y=t for requests that AppOffering classes as yCrash reports, ready to be appended
     * to a link. Any other case, or a failure, gives an empty string.
     */
    public static String ycParam(HttpServletRequest request){
        try {
            return AppOffering.isYCrashReport(request) ? "&y=t" : "";
        } catch (Exception e){
            s_logger.error("Failed to compute ycParam: " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * A path parameter, when present, replaces all other parameters with its URL-encoded value.
     * Otherwise ou, de, app and ts are copied from the request, with ou defaulting to the org's
     * default OU from StoreMan and app defaulting to yc. In both forms, isWCReport=true is added
     * only for world-class heap-dump requests, where dumpType equals hd in any case. Failures give
     * an empty string.
     */
    public static String getReportParameters(HttpServletRequest request){
        try {
            Org org = CloudUtil.getOrg(request);
            StoreMan storeMan = new StoreMan(org);

            String dumpType = request.getParameter("dumpType");
            boolean isHeapRequest = "hd".equalsIgnoreCase(dumpType);
            boolean isWCReport = AppOffering.isWorldClassReportRequest(request);
            String path = request.getParameter("path");
            if(path != null) {
                StringBuilder builder = new StringBuilder();
                builder
                        .append("path")
                        .append("=")
                        .append(URLEncoder.encode(path, "UTF-8"))
                ;
                if (isWCReport && isHeapRequest) {
                    builder.append("&").append("isWCReport").append("=").append("true");
                }

                return builder.toString();
            }
            // A missing de or ts is passed through encodeParam and comes out as the text null,
            // because String.valueOf turns null into "null".
            StringBuilder builder = new StringBuilder();
            builder
                    .append("ou").append("=")
                    .append(encodeParam(request.getParameter("ou")!=null?request.getParameter("ou"): storeMan.defaultOU(org)))
                    .append("&")
                    .append("de").append("=")
                    .append(encodeParam(request.getParameter("de")))
                    .append("&")
                    .append("app").append("=")
                    .append(encodeParam(request.getParameter("app")!=null?request.getParameter("app"):"yc"))
                    .append("&")
                    .append("ts")
                    .append("=")
                    .append(encodeParam(request.getParameter("ts")))
            ;
            if(isWCReport && isHeapRequest) {
                builder.append("&").append("isWCReport").append("=").append("true");
            }

            return builder.toString();
        } catch (Exception e){
            s_logger.error("Failed to get Report Parameters: " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * String.valueOf accepts non-String values and null. UTF-8 is a charset every Java platform
     * must support, so the declared exception does not occur in practice.
     */
    private static String encodeParam(Object value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Each key is one string of a constant, cut at its first '?'. yc-load-report-gc? becomes
     * yc-load-report-gc, while dumpType=gc and heap-report-wc.jsp stay whole. Strings shared by
     * two constants collapse into one key. The null guard returns the existing map if the method
     * runs again.
     */
    private static Map<String, Boolean> initReportLinkList(){
        if(null != reportUrls){
            return reportUrls;
        }
        reportUrls = new HashMap<>();
        ReportURL[] reportUrlsArray = ReportURL.values();
        for(ReportURL reportUrl: reportUrlsArray){
            String[] urls = reportUrl.getUrlPrefixes();
            for(String url: urls){
                int index = url.indexOf("?");
                if(index != -1){
                    url = url.substring(0, index);
                }
                reportUrls.put(url, Boolean.TRUE);
            }
        }
        return reportUrls;

    }

    /**
     * Strips leading slashes and then requires an exact key match. So /yc-report.jsp is a report
     * URL, but a path with a directory in front or with a query is not. A null path throws, and
     * the catch logs it and returns false.
     */
    public static boolean isReportURL(String path){
        try{
            path = path.replaceAll("^/+","");
            return reportUrls.containsKey(path);
        }catch (Exception e) {
            s_logger.error("Failed to check report url - " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }
}
