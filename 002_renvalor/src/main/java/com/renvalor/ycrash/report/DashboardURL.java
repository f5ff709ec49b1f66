/*
 * Maps each dashboard section to the JSP page names that belong to it, and answers two questions:
 * whether a section should be marked active for the current request, and whether a path names a
 * dashboard page. A static map of every page name is built once when the enum class initializes,
 * after all constants exist.
 */
package com.renvalor.ycrash.report;

import com.renvalor.util.ExceptionUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum DashboardURL {
	
	incidents("yc-dashboard-recent.jsp"),

	calendar("yc-dashboard-calendar.jsp", "index.jsp", "NO_PAGE"),

	cooltools("yc-dashboard-tools.jsp"),
	
	comparereport("yc-dashboard-compare.jsp", "yc-dashboard-compare-report.jsp"),
	
	uploadIncident("yc-dashboard-upload-incident.jsp"),
	
	notification("yc-dashboard-notification.jsp"),

	myProfile("yc-my-profile.jsp"),

	myTeam("yc-my-team.jsp"),
	
	threshold("yc-app-settings.jsp"),
	
	deleteIncident("yc-admin-delete-incident.jsp"),
	
	m3("yc-dashboard-m3.jsp", "yc-dashboard-m3-app.jsp", "yc-m3-action-history.jsp")

	;

	private static final Logger s_logger = LogManager.getLogger(DashboardURL.class);
	
	public static final String NO_PAGE = "NO_PAGE";
	
	/**
	 * Filled by the static block below; its keys are every prefix of every constant, including the
	 * NO_PAGE marker and "index.jsp".
	 */
	private static Map<String, Boolean> dashboardUrls;
	
	private String[] urlPrefixes = null;
	
	private DashboardURL(String ... urlPrefixes) {
		this.urlPrefixes = urlPrefixes;
	}

	public String[] getUrlPrefixes() {
		return urlPrefixes;
	}
	
	public static final String NOT_ACTIVE = "";
	public static final String ACTIVE = "active";
	public static final String NONE = "";

	/**
	 * Returns "active" when the full request URL contains any of this section's page names, or
	 * when the section lists NO_PAGE and the URL contains no "jsp", so calendar is active on a
	 * bare root URL; otherwise, or on any exception, returns the empty string.
	 */
	public String isActive(HttpServletRequest request) {
		try {
			String url = ReportURL.getFullURL(request);
			for (String urlPrefix : urlPrefixes) {
				if (urlPrefix.equals(NO_PAGE) && !url.contains("jsp"))
					return ACTIVE;
				if (url.contains(urlPrefix))
					return ACTIVE;
			}
		}
		catch(Exception e) {
			s_logger.error("Failed to build isActive: " + ExceptionUtil.getDetails(e));
		}
		return NONE;
	}
	
	static {
		dashboardUrls = initDashboardURLs();
	}
	
	private static Map<String, Boolean> initDashboardURLs () {
		if (dashboardUrls != null) {
			return dashboardUrls;
		}
		
		dashboardUrls = new HashMap<String, Boolean>();
		DashboardURL[] dashboardURLs = DashboardURL.values();
		for (DashboardURL dashboardURL : dashboardURLs) {
			String[] urls = dashboardURL.getUrlPrefixes();
			for (String url : urls) {
				dashboardUrls.put(url, Boolean.TRUE);
			}
		}
		
		return dashboardUrls;
	}
	
	/**
	 * Strips leading slashes and requires an exact key match, so "//yc-my-team.jsp" matches but
	 * "yc-my-team.jsp?x=1" does not; a null path throws inside the try and yields false.
	 */
	public static boolean isDashboardURL( String path) {
		try {
			path = path.replaceAll("^/+", "");

			return dashboardUrls.containsKey(path) ;
		}
		catch(Exception e) {
			s_logger.error("Failed to check dashboard url - " + ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}
}
