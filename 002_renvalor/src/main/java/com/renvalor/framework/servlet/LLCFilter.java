/*
 * Blocks a request once this month's analysis count or the agent count is above its limit, and
 * otherwise passes it down the chain. findICAndAC fills both limits first, taking them from the
 * request's Org on a dashboard instance or from the license feature string otherwise. The counts
 * come from an IncidentTracker for the current year and month, or, for the report offering, from
 * Notes in the RCA storage directory. Over a limit, API callers get an error body in their
 * accepted type, other callers are routed to an error page, and the chain is not called.
 */
package com.renvalor.framework.servlet;

import com.renvalor.entity.Org;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.DashboardCalendarServlet;
import com.renvalor.ycrash.util.IncidentTracker;
import com.websina.license.LicenseManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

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

public class LLCFilter implements Filter {

	/**
	 * If the logger can't be created, the details are printed, LCFilter.validateUploadDirSet is
	 * called and the field is left null.
	 */
	private static final Logger logger = initLogger();

	/**
	 * Keys of the "key=value" tokens read from the license feature string, for example "IC=500".
	 */
	public static final String INCIDENT_COUNT = "IC";
	public static final String AGENT_COUNT = "AC";

	public static final String IC_ERROR_MSG = "Sorry! Your analysis count has been exceeded the license limit for this month. Please purchase additional license.";
	public static final String AC_ERROR_MSG = "Sorry! Your agent count has been exceeded the license limit. Please purchase additional license.";

	public static Logger initLogger() {
		try {
			return LogManager.getLogger(LLCFilter.class);
		} catch (Throwable t) {
			System.out.println("Failed to initialize filter: " + ExceptionUtil.getDetails(t));
			LCFilter.validateUploadDirSet();
			return null;
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		try {
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			StoreMan storeMan = StoreMan.getInstance(httpRequest);

			// -1 means no validation needed.
			AtomicInteger AC = new AtomicInteger(-1);
			AtomicInteger IC = new AtomicInteger(-1);

			// The AtomicIntegers act as out-parameters; any limit that findICAndAC doesn't find
			// stays at -1.
			findICAndAC(httpRequest, IC, AC);

			if (!AppOffering.isYCrashReport(httpRequest)) {
				Calendar now = Calendar.getInstance();
				// Calendar.MONTH is zero-based, so March gives 2 and is stored as month 3.
				String storagePath = DashboardCalendarServlet.buildITPath(storeMan, new YearMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1), httpRequest);
				IncidentTracker tracker = IncidentTracker.getIC(httpRequest, storagePath);
				// The test is strictly greater: with a limit of 100, a count of 100 passes and 101
				// is blocked; a limit of 0 blocks any positive count.
				if (IC.get() >= 0 && tracker.getIC() > IC.get()) {
					// A valid apiKey parameter marks an API call, which gets a serialized error
					// instead of a page redirect.
					if (StringUtil.isValid(httpRequest.getParameter("apiKey"))) {
						String errMessage = (String) BaseAPIResponseBuilder.buildErrorResponse(IC_ERROR_MSG, APIServlet.acceptType(httpRequest), null);
						HttpResponseUtil.writeResponse(httpResponse, errMessage, APIServlet.acceptType(httpRequest));
						return;
					} else {
						UserErrorUtil.routeToErrorPage(IC_ERROR_MSG, httpRequest.getServletContext(), httpRequest, httpResponse, App.getApp(httpRequest));
						return;
					}
				}
			} else {
				String storagePath = storeMan.computeStorageDir(httpRequest, Workflow.RCA).toString();
				Notes tracker = storeMan.readNotes(storagePath);
				// The agent limit is checked first, so when both limits are exceeded the agent
				// message is the one shown.
				if (AC.get() >= 0 && tracker.getAC() > AC.get()) {
					UserErrorUtil.routeToErrorPage(AC_ERROR_MSG, httpRequest.getServletContext(), httpRequest, httpResponse, App.getApp(httpRequest));
					return;
				} else if (IC.get() >= 0 && tracker.getIC() > IC.get()) {
					UserErrorUtil.routeToErrorPage(IC_ERROR_MSG, httpRequest.getServletContext(), httpRequest, httpResponse, App.getApp(httpRequest));
					return;
				}
			}

		} catch (Exception e) {
			// A failure while checking is only logged, and the request still continues down the
			// chain below.
			logger.error("Failed to validate the Incident Count: " + ExceptionUtil.getDetails(e));
		}
		filterChain.doFilter(request, response);
	}

	/**
	 * Sets IC and AC in place and returns nothing; any exception is caught and logged, and limits
	 * parsed before it stay set.
	 */
	public void findICAndAC(HttpServletRequest httpRequest, AtomicInteger IC, AtomicInteger AC) {
		try {
			if (CloudUtil.isDashboardInstance()) {
				Org org = CloudUtil.getOrg(httpRequest);
				// No org for the request leaves both limits at -1, so neither is checked.
				if (org == null)
					return;
				IC.set(org.getICMonthlyLimit());
				AC.set(org.getACMonthlyLimit());
				return;
			}

			LicenseManager manager = LicenseManager.getInstance();
			// For example, "ENTERPRISE, IC=500, AC=10" sets IC to 500 and AC to 10. A feature with
			// a single token sets neither, and unknown keys fall through the switch.
			String[] feature = manager.getFeature(AppOfferingEnum.FEATURE_1).split(", ");

			if (feature.length > 1) {
				for (String count : feature) {

					if (count.equals("ENTERPRISE"))
						continue;

					String[] keyAndValue = count.split("=");
					switch (keyAndValue[0]) {
					case INCIDENT_COUNT:
						IC.set(Integer.parseInt(keyAndValue[1]));
						break;

					case AGENT_COUNT:
						AC.set(Integer.parseInt(keyAndValue[1]));
					}
				}
			}
		} catch (Exception e) {
			logger.error("Failed to intialize the IC: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void destroy() {
	}
}
