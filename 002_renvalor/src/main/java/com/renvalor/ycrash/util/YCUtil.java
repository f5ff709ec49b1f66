/*
 * Chooses the navigation link, logo and blog link for shared page chrome by matching substrings of
 * the request URI against the page-name constants, along with the session's "user" attribute and
 * the edition checks in AppOffering. Page links go through GCHomePageBuilder.getURLWithPrefix,
 * with some branches returning bare page names, while logo and blog lookups return the constants
 * unchanged. It also resolves an application name from stored report metadata before falling back
 * to the "app" query parameter, and picks an S3 or GCS storage handler from the storage
 * configuration.
 */
package com.renvalor.ycrash.util;

import com.renvalor.academy.entity.VerificationLandingPage;
import com.renvalor.diamondgc.ui.GCHomePageBuilder;
import com.renvalor.entity.Org;
import com.renvalor.util.AppOffering;
import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.storage.AWSS3Handler;
import com.renvalor.ycrash.storage.GCSHandler;
import com.renvalor.ycrash.storage.StorageHandler;
import com.renvalor.ycrash.storage.StoreMan;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCUtil {
    private static final Logger s_logger = LogManager.getLogger(YCUtil.class);
    public static final String DASHBOARD_URL = "yc-dashboard-calendar.jsp";
    public static final String TOP_ANALYZER_URL = "yc-top-analyzer.jsp";
    public static final String ACCESSLOG_URL = "yc-accesslog-parser.jsp";
    public static final String TOP_REPORT_PUBLIC_URL = "yc-report-top-public.jsp";
    public static final String TOP_ANALYZER_LOGO = "yc-top-logo.jpg";
    public static final String YC_WEBSITE_LOGO = "YCrash logo.png";
    public static final String NETSTAT_ANALYZER_LOGO = "yc-netstat-logo.jpg";
    public static final String ACCESSLOG_LOGO = "AccessLogParsing.png";
    public static final String NETSTAT_ANALYZER_URL = "yc-netStat-analyzer.jsp";
    public static final String NETSTAT_REPORT_PUBLIC_URL = "yc-report-netStat-public.jsp";
    public static final String INDEX_URL = "yc-index.jsp";
    public static final String YCC_INDEX_URL = "yc-signin.jsp";
    public static final String TOP_BLOG_URL = "https://blog.example/category/top-command/";
    public static final String YCRASH_BLOG_URL = "https://blog.example/";
    public static final String TOP_ANALYZER_INTERNAL_URL = "yc-top-analyzer-internal.jsp";
    public static final String JVM_TRAINING_PAGE_URL = "java-performance-training.jsp";
    public static final String JVM_COURSE_PAGE_URL = "java-performance-course.jsp";

    /**
     * returns path of logo to show on all pages
     */
    public static String logoURL(HttpServletRequest request){
        String url = "";
        try{
            String path = request.getRequestURI();
            // Top analyzer pages are tested first, so they win over every later branch. The
            // unbraced inner if/else is one statement, so the following else-if chain belongs to
            // this outer URI test. A visitor with no session user on a non-enterprise edition gets
            // the public analyzer; anyone else gets the internal one.
            if( path.contains(TOP_ANALYZER_URL) || path.contains(TOP_REPORT_PUBLIC_URL) || path.contains(TOP_ANALYZER_INTERNAL_URL))
                if (request.getSession().getAttribute("user") == null && !AppOffering.isEnterprise() && !AppOffering.isEnterpriseHosted()) {
                    url = GCHomePageBuilder.getURLWithPrefix(request, TOP_ANALYZER_URL);
                } else {
                    url = GCHomePageBuilder.getURLWithPrefix(request, TOP_ANALYZER_INTERNAL_URL);
                }
            else if(path.contains(ACCESSLOG_URL))
                url = ACCESSLOG_URL;
            else if(path.contains(NETSTAT_ANALYZER_URL)||path.contains(NETSTAT_REPORT_PUBLIC_URL)){
                // Netstat pages return a bare page name with no prefix. Enterprise editions stay
                // on the netstat analyzer, and every other edition goes to the index page.
                url = AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() ? NETSTAT_ANALYZER_URL : INDEX_URL;
            }else if (AppOffering.isAcademyAppPages(request)) {
                // Academy pages link to the academy landing page and skip the edition-based home
                // links below.
                url = VerificationLandingPage.ACADEMY_LP.getUrl();
            }

            else if(AppOfferingEnum.isFree()){
                //return HOME url
                url = request.getSession().getAttribute("user")==null ? INDEX_URL : DASHBOARD_URL;
                // The prefix is added only after the free-edition target is chosen. For example, a
                // visitor with no "user" attribute gets the prefixed index page, while a signed-in
                // user gets the prefixed dashboard.
                url= GCHomePageBuilder.getURLWithPrefix(request,url);
            }
            else if(AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted()){
               url =  GCHomePageBuilder.getURLWithPrefix(request,DASHBOARD_URL);
            }
            else {
               url = GCHomePageBuilder.getURLWithPrefix(request,INDEX_URL);
            }
        }catch(Exception e){
            s_logger.error("Failed to compute logoURL: " + ExceptionUtil.getDetails(e));
            // On any failure the link falls back to the prefixed index page, not an empty string.
            url = GCHomePageBuilder.getURLWithPrefix(request,INDEX_URL);
        }
        return url;
    }

    /**
     * returns path of top analyzer page
     */
    public static String topPageURL(HttpServletRequest request){
        String url = "";
        // Applies the same public/internal rule as the top branch in logoURL. There is no try
        // here, so errors from the session or the prefix builder reach the caller.
        if (request.getSession().getAttribute("user") == null && !AppOffering.isEnterprise() && !AppOffering.isEnterpriseHosted()) {
            url = GCHomePageBuilder.getURLWithPrefix(request, TOP_ANALYZER_URL);
        } else {
            url = GCHomePageBuilder.getURLWithPrefix(request, TOP_ANALYZER_INTERNAL_URL);
        }
        return url ;
    }

    /**
     * returns path of logo to show on all pages
     */
    public static String logo(HttpServletRequest request){
        String url = YC_WEBSITE_LOGO;
        try{
            // Only the two analyzer page names count, so the public top and netstat report pages
            // keep the default website logo. Top is checked before netstat and access log.
            if( request.getRequestURI().contains(TOP_ANALYZER_URL) || request.getRequestURI().contains(TOP_ANALYZER_INTERNAL_URL))
                url = TOP_ANALYZER_LOGO;
            else if(request.getRequestURI().contains(NETSTAT_ANALYZER_URL)){
                url = NETSTAT_ANALYZER_LOGO;
            }
            else if(request.getRequestURI().contains(ACCESSLOG_URL))
                url = ACCESSLOG_LOGO;
        }catch(Exception e){
            s_logger.error("Failed to compute logoURL: " + ExceptionUtil.getDetails(e));
            url = YC_WEBSITE_LOGO;
        }
        return url ;
    }

    /**
     * returns link to blog page
     */
    public static String blogURL(HttpServletRequest request){
        String url = YCRASH_BLOG_URL;
        try{
            // Unlike logo, this test includes the public top report page, so it gets the
            // top-command blog while its logo stays the default one.
            if( request.getRequestURI().contains(TOP_ANALYZER_URL) || request.getRequestURI().contains(TOP_REPORT_PUBLIC_URL) || request.getRequestURI().contains(TOP_ANALYZER_INTERNAL_URL))
            url = TOP_BLOG_URL ;
        }catch(Exception e){
            s_logger.error("Failed to compute blog URL: " + ExceptionUtil.getDetails(e));
            url = YCRASH_BLOG_URL;
        }
        return url ;
    }

    /** Returns appName. If metadata file has key with appName, get that value.
    *   Else get value for "?app=" key in query.
    **/

    public static String appName(HttpServletRequest request){
        String appName = null;
    
        try{
            if (request == null)
                return null;
    
            // A valid metadata name wins over the query parameter. A name that StringUtil.isValid
            // rejects falls through to the "app" parameter.
            appName = appNameFromMetaData(request);
            if (StringUtil.isValid(appName))
                return appName;
    
            // The result is null when the request has no "app" parameter.
            return request.getParameter("app");
    
        } catch (Exception e) {
            s_logger.error("Failed to compute appName: " + ExceptionUtil.getDetails(e));
            // Any failure, whether from the metadata path or the parameter lookup, gives null and
            // does not propagate.
            return null;
        }
    }
    
    private static String appNameFromMetaData(HttpServletRequest request) {
        try {
            // Metadata is consulted only for yCrash report requests; every other page goes
            // straight to the query parameter.
            if (!AppOffering.isYCrashReport(request))
                return null;
    
            StoreMan storeMan = StoreMan.getInstance(request);
            // The metadata is read from the storage directory computed for this request under the
            // RCA workflow.
            String completeMetaDataFilePath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
    
            MetaData metaData = storeMan.readMetaData(completeMetaDataFilePath);
            // Missing metadata or a null app name returns null, which makes appName fall back to
            // the query parameter.
            if (metaData == null || metaData.getAppName() == null)
                return null;
    
            return metaData.getAppName();
        } catch (Exception e) {
            // Read or path errors are logged here and reported as null, so appName still tries the
            // query parameter.
            s_logger.error("Failed to compute appNameFromMetaData: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public static StorageHandler getStorageHandlerInstance(Org org){
        StorageHandler storageHandler;
        // S3 takes precedence when both stores are configured. A new handler is built for the
        // given org on each call.
        if (StorageConfigurations.isS3Configured()){
            storageHandler = new AWSS3Handler(org);
        }else if(StorageConfigurations.isGCSConfigured()){
            storageHandler = new GCSHandler(org);
        }else{
            // When neither store is configured, an S3 handler is still returned, so the result is
            // never null.
            storageHandler = new AWSS3Handler(org);
        }

        return storageHandler;
    }
}
