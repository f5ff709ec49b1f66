/*
 * Gates every request that reaches this filter on one startup switch. When the rtApis system
 * property equals "true", ignoring case, requests pass down the chain unchanged; otherwise each
 * request gets a JSON access-denied body and never reaches the chain. The switch is read once and
 * cached in a static field, so the property must be set before the first request, and later
 * changes to it have no effect.
 */
package com.renvalor.framework.servlet.regression;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RTFilter implements Filter {

    private static final Logger s_logger = LogManager.getLogger(RTFilter.class);

    public static final String RT_APIS = "rtApis";

    public static final String ERR_REASON = "Access Denied!";
    public static final String ERR_DESC = "Sorry! Your don't have permission to access API";

    /**
     * Null means the property has not been read yet; after the first isRTApisConfigured call this
     * holds TRUE or FALSE for the life of the class.
     */
    private static Boolean isRTApisConfigured = null;
    public static final String TRUE_STR = "true";

    public void destroy() { }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        try {
            if(!isRTApisConfigured()){
                String errorMsg = BaseAPIResponseBuilder.buildBaseErrorResponse(new BaseJSONResponse(), ERR_REASON, ERR_DESC, AcceptType.JSON, null, Boolean.FALSE).toString();
                HttpResponseUtil.writeResponse(response, errorMsg, AcceptType.JSON);
                // Returning here skips filterChain.doFilter, so the target servlet never runs for
                // a denied request.
                return;
            }
            filterChain.doFilter(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to filter regression test API's - " + ExceptionUtil.getDetails(e));
            // Every exception is logged first. IOException and ServletException are rethrown as
            // they are, and anything else is wrapped in a ServletException.
            if (e instanceof IOException) throw (IOException) e;
            if (e instanceof ServletException) throw (ServletException) e;
            throw new ServletException(e);
        }
    }

    public void init(FilterConfig config) throws ServletException { }

    public static boolean isRTApisConfigured() {
        if(isRTApisConfigured != null){
            return isRTApisConfigured;
        }
        // Setting FALSE first means a missing property, or a value such as "yes", leaves the
        // switch off, while "TRUE" or "True" turn it on.
        isRTApisConfigured = Boolean.FALSE;
        String rtApis = System.getProperty(RT_APIS);
        if(rtApis != null && TRUE_STR.equalsIgnoreCase(rtApis)){
            isRTApisConfigured = Boolean.TRUE;
        }
        return isRTApisConfigured;
    }

}
