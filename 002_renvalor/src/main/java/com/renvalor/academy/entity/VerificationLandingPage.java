package com.renvalor.academy.entity;

import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Landing pages chosen by the "lp" request parameter, each mapped to a relative URL.
 */
public enum VerificationLandingPage {
    ACADEMY_LPC("acdc", "./java-performance-training?checkout=true"), 
    ACADEMY_LP("acd", "./java-performance-training"), 
    CALENDAR("cal", "./yc-dashboard-calendar.jsp");
    
    /**
     * Landing page request parameter, identifies on which page 
     * to redirect the user after successful verification.
     */
    private String queryParam;
    
    /**
     * Landing page url.
     */
    private String url;
    
    /**
     * landing page request parameters.
     */
    public static final String LANDING_PAGE = "lp";
    
    /**
     * Query parameter to identify academy lps.
     */
    public static final String IS_ACADAMY = "isAcademy";
    
    /**
     * Init the object of {@link VerificationLandingPage}.
     * @param queryParam
     * @param url
     */
    private VerificationLandingPage(String queryParam, String url) {
        this.queryParam = queryParam;
        this.url = url;
    }
    
    /**
     * Get the query parameter.
     * @return
     */
    public String getQueryParam() {
        return queryParam;
    }
    
    /**
     * Get the url.
     * @return
     */
    public String getUrl() {
        return url;
    }

    /**
     * Get the {@link VerificationLandingPage} instance using the query param
     * @param type
     * @return
     */
    public static VerificationLandingPage lineantValueOf(String type) {
        if (ACADEMY_LP.getQueryParam().equals(type)) {
            return ACADEMY_LP;
        }
        
        if (ACADEMY_LPC.getQueryParam().equals(type)) {
            return ACADEMY_LPC;
        }
        
        if (CALENDAR.getQueryParam().equals(type)) {
            return CALENDAR;
        }
        
        return null;
    }
    
    /**
     * Check if the request is made from academy page.
     * @param request
     * @return
     */
    public static boolean isACademy(HttpServletRequest request) {
        String lpParam = request.getParameter(LANDING_PAGE);
        if (StringUtil.isValid(lpParam) && ACADEMY_LP.getQueryParam().equals(lpParam)) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }
    
    /**
     * True only for "acdc". The plain academy page "acd" returns false.
     */
    public static boolean isACademyCheckout(HttpServletRequest request) {
        String lpParam = request.getParameter(LANDING_PAGE);
        if (StringUtil.isValid(lpParam) && ACADEMY_LPC.getQueryParam().equals(lpParam)) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }
}
