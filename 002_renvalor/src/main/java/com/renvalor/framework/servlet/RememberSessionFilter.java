/*
 * Decides whether each request may proceed, based on whether a signed-in user can be found in the
 * HTTP session or restored from a REMEMBER_ME cookie. In the free offering on non-receiver
 * instances, doFilter checks the existing session, then looks up the cookie through UserDAO and
 * stores any matched user in the session under "user". A request with no user still passes if it
 * targets a standalone internal page (outside dashboard and receiver instances), an index page, a
 * report page, or the checkout page with a query string. Every other request gets a
 * session-expired message and is sent to error.jsp. The static path maps are built once when the
 * class loads and are only read afterwards.
 */
package com.renvalor.framework.servlet;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.servlet.SignInServletInternal;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * No per-request data is kept in fields: the only fields are the logger and four static lookup
 * maps, so one filter instance serves every request.
 */
public class RememberSessionFilter implements Filter {

    private static final Logger logger = LogManager.getLogger(RememberSessionFilter.class);
    
    /**
     * Servlet paths mapped to TRUE. This map is read only by the public isUserDataNeeded helper,
     * never by doFilter, so adding a path here does not change who is let through by this filter.
     */
    private static final Map<String, Boolean> userDataResources = buildUserDataNeededResource();
    
    /**
     * Nothing to prepare here, because every lookup map is a static field filled when the class
     * loads.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        //Do nothing
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
    	
    	// Starts false so that an exception inside the try leaves it false; the finally block then
    	// lets the request through only if one of the always-open page checks matches.
    	boolean isContinue = Boolean.FALSE;
    	HttpServletRequest request = (HttpServletRequest) req;
    	// Runs before anything reads a parameter, including isXMLHttpRequest in the finally block,
    	// because the encoding only affects decoding done after it is set.
    	request.setCharacterEncoding("UTF-8");
        
    	try {
    		// Only the free offering on a non-receiver instance requires a user; every other
    		// combination takes the else branch and passes without any session or cookie check.
    		if(AppOffering.isFree() && !CloudUtil.isReceiverInstance()) {
	    		// Passing false avoids creating a session for anonymous visitors; a session is
	    		// only created later, in retrieveUserFromCookie, once a cookie matches a stored
	    		// user.
	    		HttpSession session = request.getSession(Boolean.FALSE);
                boolean isSessionActive = session != null ? Boolean.TRUE : Boolean.FALSE;
        		boolean isUserDataAvailable = Boolean.FALSE;
	        	if(isSessionActive) {
	        		// retrieveUser already falls back to the cookie lookup when the session holds
	        		// no "user" attribute.
	        		isUserDataAvailable =  retrieveUser(request, (HttpServletResponse) response, session);
	        	} 
	        	
	
	            // Covers both a missing session (session is null here) and a session without a
	            // user. In the second case retrieveUser has already tried the cookie, so the
	            // cookie and DAO lookup runs a second time in the same request.
	            if (isUserDataAvailable == Boolean.FALSE) {
	                isUserDataAvailable = retrieveUserFromCookie(request, (HttpServletResponse) response, session);
	            }
	            
	            if (isUserDataAvailable) {
	            	logger.info("The user data is not available in session or cookie.");
	            	// A user was found in the session or restored from the cookie, so the request
	            	// continues.
	            	isContinue = Boolean.TRUE;
	            	
	            } else if (isStandAloneInternalPage(request) && CloudUtil.isDashboardInstance() == Boolean.FALSE && CloudUtil.isReceiverInstance() == Boolean.FALSE) {
	            	logger.info("It's stand alone PE app AND user data is not available in session or cookie AND user visited page that doesn't need to sign in");
	            	
	            	// With no user, standalone analysis pages are let through only when this
	            	// instance is neither a dashboard nor a receiver instance.
	            	isContinue = Boolean.TRUE;
	            }
    		} else {
    			logger.info("It's yCrash EE");
    			isContinue = Boolean.TRUE;
    		}
        	
        } catch (Exception e) {
        	// The exception is logged and swallowed, so the outcome depends only on isContinue as
        	// it stood before the failure and on the open-page checks in finally.
        	logger.error("Failed in session Validator" + ExceptionUtil.getDetails(e));
        } finally {
        	// Because this is in finally, each request is either passed down the chain or answered
        	// with the error page, never both. Index, report and qualifying checkout pages pass
        	// even when no user was found or the try block threw.
        	if (isContinue || isIndexPage(request) || isReportPageURL(request) || isAcademyPaymentConfirmationPage(request)) {
        		filterChain.doFilter(request, response);
        	} else {
        		logger.error(BusinessOppurtunity.SESSION_DURATION_LIMITED.logMessage());
        		// Stores the session-expired text through UserErrorUtil so that error.jsp can show
        		// it after the redirect.
        		UserErrorUtil.setErrorMsgInSession(UserErrorUtil.sessionExpiredMsg(request), request);
        		// For requests flagged by the isXMLHttpRequest parameter, the body is just the
        		// text "error.jsp" instead of a redirect, leaving navigation to the calling
        		// script.
        		if(isXMLHttpRequest(request)) {
        			response.getWriter().write("error.jsp");
        		} else {
        			String path = TextUtil.getUrlPrefix(request) + "error.jsp";
        			HttpServletResponse httpResponse = (HttpServletResponse) response;
        			httpResponse.sendRedirect(path);
        		}
        	}
        }
    }
    
    /**
     * The flag comes from a request parameter, not from a header. Any value that
     * StringUtil.isValid accepts counts as true, so "?isXMLHttpRequest=1" gives true and an absent
     * parameter gives false.
     */
    public static boolean isXMLHttpRequest(HttpServletRequest request) {
    	String param = request.getParameter("isXMLHttpRequest");
    	if (StringUtil.isValid(param) == Boolean.FALSE) {
    		return Boolean.FALSE;
    	}
    	
    	return Boolean.TRUE;
    }
    
    /**
     * Extra entry pages kept as map keys; the values are always TRUE and only key presence is
     * checked.
     */
    private static final Map<String, Boolean> indexPages = buildIndexPages();
    private boolean isIndexPage(HttpServletRequest request) {
    	
    	String path = request.getServletPath();
    	
    	// These two paths are open on every instance type, including dashboard instances, and are
    	// compared ignoring case. The map entries below need an exact-case match, so
    	// "/GC-index.jsp" would not match.
    	if (path.equalsIgnoreCase("/index.jsp") || path.equalsIgnoreCase("/yc-index.jsp")) {
    		return Boolean.TRUE;
    	}
    	
    	// On a dashboard instance only the two pages above count as index pages, so the map is
    	// never consulted there.
    	if (CloudUtil.isDashboardInstance()) {
    		return Boolean.FALSE;
    	}
    	
    	if ( indexPages.containsKey(path) ) {
    		return Boolean.TRUE;
    	}
        
        return Boolean.FALSE;
    }

    /**
     * Report and report-upload paths that may be reached without a user, except on dashboard
     * instances.
     */
    private static final Map<String, Boolean> reportPages = buildReportPageMap();
    private boolean isReportPageURL(HttpServletRequest request) {
    	
    	String path = request.getServletPath();
    	
    	// Report paths are never open on a dashboard instance, whatever the map holds.
    	if(CloudUtil.isDashboardInstance()) {
    		return Boolean.FALSE;
    	}
    	
    	// The servlet path has no context path or query string, so "/app/my-gc-report?id=5" is
    	// looked up as "/my-gc-report".
    	if ( reportPages.containsKey(path) ) {
    		return Boolean.TRUE;
    	}
        
        return Boolean.FALSE;
    }
    
    /**
     * Analysis sub-pages that a standalone install may serve without a user; the values are
     * ignored and only key presence matters.
     */
    private static final Map<String, Boolean> standAloneInteranlResources = buildStandAloneInternalResources();
    private boolean isStandAloneInternalPage(HttpServletRequest request) {
    	
    	String path = request.getServletPath();
    	
    	// Exact, case-sensitive match on the servlet path, so "/threads.jsp" matches but
    	// "/Threads.jsp" does not.
    	if ( standAloneInteranlResources.containsKey(path) ) {
    		return Boolean.TRUE;
    	} 
    	
    	return Boolean.FALSE;
    }
    
    private boolean isAcademyPaymentConfirmationPage(HttpServletRequest request) {
    	String path = request.getServletPath();
    	// The checkout page is open only when it carries a query string; a bare "/ac-checkout.jsp"
    	// with no user falls through to the error redirect.
    	if ("/ac-checkout.jsp".equals(path)) {
    		String param = request.getQueryString();
    		
    		if (StringUtil.isValid(param)) {
    			return Boolean.TRUE;
    		}
    	}
    	
    	return Boolean.FALSE;
    }
    
    /**
     * The caller passes a non-null session. A missing "user" attribute is not treated as failure:
     * the method falls back to the cookie and returns its result.
     */
    private boolean retrieveUser(HttpServletRequest request, HttpServletResponse response, HttpSession session) {
        User user = (User) session.getAttribute("user");
        if (user != null) {
        	logger.info("User info retrieved from session!");
            return Boolean.TRUE;
        }

        return retrieveUserFromCookie(request, response, session);
    }

    /**
     * The session may be null here; it is created only when the cookie resolves to a user, so a
     * stale or unknown cookie never creates a session. The method returns false when the cookie is
     * absent, matches no user, or any Throwable occurs.
     */
    private boolean retrieveUserFromCookie(HttpServletRequest request, HttpServletResponse response, HttpSession session) {
    	try {
            String cookieId = SignInServletInternal.getCookieValue(request, "REMEMBER_ME");
            if (cookieId != null) {

                // A new DAO is created for each lookup, and this filter keeps no cached copy of
                // the user between requests.
                UserDAO userDao = new UserDAO();
                User user = userDao.selectByCookieId(cookieId);
                if (user != null) {
                    // Here getSession(true) creates the session that the restored user is stored
                    // in, so later requests find it through retrieveUser without touching the
                    // cookie.
                    if (session == null) {
                        session = request.getSession(Boolean.TRUE);
                    }
                    
                    logger.info("User info retrieved from cookie!");

                    // Uses the same "user" attribute that retrieveUser reads, which keeps the two
                    // lookups consistent.
                    session.setAttribute("user", user);
                    return Boolean.TRUE;
                } else  {
                    // An unknown cookie value is cleared so that later requests do not repeat a
                    // database lookup that cannot succeed.
                    removeCookie(response, "REMEMBER_ME");
                }
            }
        } catch (Throwable t) {
            // Catching Throwable means database or cookie errors only make the lookup report no
            // user; they never reach doFilter's own catch.
            logger.error("user info not found in cookie: " + ExceptionUtil.getDetails(t));
        }

        return Boolean.FALSE;
    }
    
    /**
     * Answers whether a path needs user data loaded, for callers outside this filter. Any path
     * containing "recommendations/" answers true, other paths use the map, unknown paths answer
     * false, and any exception also gives false.
     */
    public static boolean isUserDataNeeded(HttpServletRequest request) {

    	try {
	    	String path = request.getServletPath();
	    	// A substring test, not a prefix: "/x/recommendations/abc" matches, but
	    	// "/gc-recommendations.jsp" does not, because no slash follows the word.
	    	if (path.contains("recommendations/")) {
	    		return Boolean.TRUE;
	    	}
	    	
	    	Boolean isUserDataNeeded = userDataResources.get(path);
	    	
	    	// The map stores Boolean objects, so an absent key returns null, which is turned into
	    	// false instead of being unboxed.
	    	return isUserDataNeeded == null ? Boolean.FALSE : isUserDataNeeded;
    	} catch (Exception e) {
    		return Boolean.FALSE;
    	}
    }
    
    /**
     * Clears the cookie by calling SignInServletInternal.addCookie with a null value and 0 as its
     * last argument.
     */
    public static void removeCookie(HttpServletResponse response, String name) {
        SignInServletInternal.addCookie(response, name, null, 0);
    }

    /**
     * Exact servlet paths, both JSP pages and extensionless request paths, that isUserDataNeeded
     * reports as needing user data. Every value is TRUE, so the map works as a set.
     */
    private static final Map<String, Boolean> buildUserDataNeededResource() {
    	Map<String, Boolean> userDataResources = new HashMap<>();
    	userDataResources.put("/index.jsp", Boolean.TRUE);
    	userDataResources.put("/gc-dashboard.jsp", Boolean.TRUE);
    	userDataResources.put("/gc-payment-history.jsp", Boolean.TRUE);
    	userDataResources.put("/gc-my-profile.jsp", Boolean.TRUE);
    	userDataResources.put("/ft-payment-history.jsp", Boolean.TRUE);
    	userDataResources.put("/ft-my-profile.jsp", Boolean.TRUE);
    	userDataResources.put("/ft-dashboard.jsp", Boolean.TRUE);
    	userDataResources.put("/updatecard", Boolean.TRUE);
    	userDataResources.put("/subscribe", Boolean.TRUE);
    	userDataResources.put("/cancel-subscription", Boolean.TRUE);
    	userDataResources.put("/update-personnel-details", Boolean.TRUE);
    	userDataResources.put("/threshold", Boolean.TRUE);
    	userDataResources.put("/deletereport", Boolean.TRUE);
    	userDataResources.put("/apikey", Boolean.TRUE);
    	userDataResources.put("/yc-index.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-dashboard-calendar.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-dashboard-compare.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-dashboard-recent.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-dashboard-recent.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-dashboard-m3.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-dashboard-m3-app.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-m3-action-history.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-dashboard-tools.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-dashboard-upload-incident.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-report-top.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-report-df.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-report-netStat.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-report-vmstat.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-report-kernel.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-report.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-report-no-data.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-agent-setup.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-compare-report", Boolean.TRUE);
    	userDataResources.put("/m3-history", Boolean.TRUE);
    	userDataResources.put("/m3-app", Boolean.TRUE);
    	userDataResources.put("/remote-capture", Boolean.TRUE);
    	userDataResources.put("/deleteReport", Boolean.TRUE);
    	userDataResources.put("/yc-delete-report", Boolean.TRUE);
    	userDataResources.put("/static-table", Boolean.TRUE);
    	userDataResources.put("/top-data", Boolean.TRUE);
    	userDataResources.put("/df-data", Boolean.TRUE);
    	userDataResources.put("/vmstat-data", Boolean.TRUE);
    	userDataResources.put("/incidents-search", Boolean.TRUE);
    	userDataResources.put("/dashboard-calendar", Boolean.TRUE);
    	userDataResources.put("/tags", Boolean.TRUE);
    	userDataResources.put("/rca-builder", Boolean.TRUE);
    	userDataResources.put("/notification", Boolean.TRUE);
    	userDataResources.put("/export-file", Boolean.TRUE);
    	userDataResources.put("/yc-load-report-ft", Boolean.TRUE);
    	userDataResources.put("/yc-load-report-gc", Boolean.TRUE);
    	userDataResources.put("/yc-load-report-hd", Boolean.TRUE);
    	userDataResources.put("/yc-export-summary", Boolean.TRUE);
    	userDataResources.put("/calendar-timeline", Boolean.TRUE);
    	userDataResources.put("/yc-recent-export-summary", Boolean.TRUE);
    	userDataResources.put("/yc-top-analyzer-internal.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-hd-analysis-tracker.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-dashboard-m3.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-my-team.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-my-profile.jsp", Boolean.TRUE);
    	userDataResources.put("/yc-add-team", Boolean.TRUE);
    	userDataResources.put("/yc-my-profile", Boolean.TRUE);
    	userDataResources.put("/yc-team", Boolean.TRUE);
    	userDataResources.put("/yc-incident-tracker.jsp", Boolean.TRUE);
    	userDataResources.put("/analysis-count", Boolean.TRUE);
    	userDataResources.put("/yc-get-teams", Boolean.TRUE);
    	userDataResources.put("/ac-course-java-performance.jsp", Boolean.TRUE);
    	userDataResources.put("/ac-payment-intent", Boolean.TRUE);
    	userDataResources.put("/ac-get-video", Boolean.TRUE);
    	userDataResources.put("/ac-video-tracker", Boolean.TRUE);
    	userDataResources.put("/ac-checkout.jsp", Boolean.TRUE);
    	return userDataResources;
    }
    
    /**
     * Paths checked by isStandAloneInternalPage. Every value is TRUE and only membership is
     * tested, so a repeated key leaves the map's contents unchanged.
     */
    private static final Map<String, Boolean> buildStandAloneInternalResources() {
    	Map<String, Boolean> resources = new HashMap<>();
    	resources.put("/gc-api-graph.jsp", Boolean.TRUE);
    	resources.put("/gc-dashboard-graphs.jsp", Boolean.TRUE);
    	resources.put("/gc-easy-s3-progress.jsp", Boolean.TRUE);
    	resources.put("/gc-easy-progress.jsp", Boolean.TRUE);
    	resources.put("/gc-statistics.jsp", Boolean.TRUE);
    	resources.put("/gc-recommendations.jsp", Boolean.TRUE);
    	resources.put("/gc-string-dedup.jsp", Boolean.TRUE);
    	resources.put("/how-to-analyze-garbage-collection-log.jsp", Boolean.TRUE);
    	resources.put("/how-to-analyze-thread-dumps-faq.jsp", Boolean.TRUE);
    	resources.put("/hs-report.jsp", Boolean.TRUE);
    	resources.put("/problem-allocation-stall-error.jsp", Boolean.TRUE);
    	resources.put("/problem-allocation-stall.jsp", Boolean.TRUE);
    	resources.put("/problem-app-waiting-for-resources.jsp", Boolean.TRUE);
    	resources.put("/problem-consecutive-fullgc.jsp", Boolean.TRUE);
    	resources.put("/problem-evacuation-failure.jsp", Boolean.TRUE);
    	resources.put("/problem-long-pause.jsp", Boolean.TRUE);
    	resources.put("/problem-memory-leak.jsp", Boolean.TRUE);
    	resources.put("/problem-metadata.jsp", Boolean.TRUE);
    	resources.put("/problem-safe-point.jsp", Boolean.TRUE);
    	resources.put("/problem-sys-more-than-user-time.jsp", Boolean.TRUE);
    	resources.put("/problem-throughput.jsp", Boolean.TRUE);
    	resources.put("/threads.jsp", Boolean.TRUE);
    	resources.put("/thread.jsp", Boolean.TRUE);
    	resources.put("/ft-full-call-tree.jsp", Boolean.TRUE);
    	resources.put("/same-state-threads.jsp", Boolean.TRUE);
    	resources.put("/transitive-graph.jsp", Boolean.TRUE);
    	resources.put("/ft-search1.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-additives.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-all-roads-to-rome.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-atherosclerosis.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-athlete.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-call-tree.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-circular-deadlock.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-consumption.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-continued-timed-waiting.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-continued-waiting.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-deadlock.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-exception.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-execution-stats.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-global-call-tree.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-lengthy.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-leprechaun.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-portfolio.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-rsi.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-scavengers.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-stock-ticker.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-thread-mill.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-traffic-jam-new.jsp", Boolean.TRUE);
    	resources.put("/ft-pattern-traffic-jam.jsp", Boolean.TRUE);
    	resources.put("/ft-report-tv.jsp", Boolean.TRUE);
    	resources.put("/ft-s3-progress.jsp", Boolean.TRUE);
    	resources.put("/ft-thread-consumption.jsp", Boolean.TRUE);
    	resources.put("/ft-thread-profiler.jsp", Boolean.TRUE);
    	resources.put("/transitive-graph-body.jsp", Boolean.TRUE);
    	resources.put("/transitive-graph.jsp", Boolean.TRUE);
    	resources.put("/heap-report-a-object.jsp", Boolean.TRUE);
    	resources.put("/heap-report-a-class.jsp", Boolean.TRUE);
    	resources.put("/heap-report-type-reference.jsp", Boolean.TRUE);
    	resources.put("/heap-inner.jsp", Boolean.TRUE);
    	resources.put("/heap-inspector-view.jsp", Boolean.TRUE);
    	resources.put("/heap-progress.jsp", Boolean.TRUE);
    	resources.put("/heap-report-a-class.jsp", Boolean.TRUE);
    	resources.put("/heap-report-a-memory-leak.jsp", Boolean.TRUE);
    	resources.put("/heap-report-a-object.jsp", Boolean.TRUE);
    	resources.put("/heap-report-all.jsp", Boolean.TRUE);
    	resources.put("/heap-report-async.jsp", Boolean.TRUE);
    	resources.put("/heap-report-boxed-number-ref-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-boxed-number-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-boxed.jsp", Boolean.TRUE);
    	resources.put("/heap-report-class-loader-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-d-class-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-d-object-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-d-primitive-array-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-d-ref-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-d-string-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-dominator-tree-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-duplicate-objects.jsp", Boolean.TRUE);
    	resources.put("/heap-report-duplicate-primitive-arrays.jsp", Boolean.TRUE);
    	resources.put("/heap-report-duplicate-strings.jsp", Boolean.TRUE);
    	resources.put("/heap-report-finalization-tree.jsp", Boolean.TRUE);
    	resources.put("/heap-report-finalization.jsp", Boolean.TRUE);
    	resources.put("/heap-report-gc-root-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-header-size.jsp", Boolean.TRUE);
    	resources.put("/heap-report-heap-settings-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-histogram-class.jsp", Boolean.TRUE);
    	resources.put("/heap-report-histogram-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-histogram2_0.jsp", Boolean.TRUE);
    	resources.put("/heap-report-i-collection-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-i-object-array-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-i-primitive-array-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-i-ref-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-inefficient-collections.jsp", Boolean.TRUE);
    	resources.put("/heap-report-inefficient-object-arrays.jsp", Boolean.TRUE);
    	resources.put("/heap-report-inefficient-primitive-arrays.jsp", Boolean.TRUE);
    	resources.put("/heap-report-io-class-ref-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-io-object-ref-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-large-classes.jsp", Boolean.TRUE);
    	resources.put("/heap-report-large-objects2_0.jsp", Boolean.TRUE);
    	resources.put("/heap-report-leak-suspect-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-merge-path-to-gc-root-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-object-finalization-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-object-header-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-object-headers.jsp", Boolean.TRUE);
    	resources.put("/heap-report-overview-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-path-to-gc-root-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-problems-detected.jsp", Boolean.TRUE);
    	resources.put("/heap-report-statistics.jsp", Boolean.TRUE);
    	resources.put("/heap-report-system-property-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-thread-wc.jsp", Boolean.TRUE);
    	resources.put("/heap-report-thread.jsp", Boolean.TRUE);
    	resources.put("/heap-report-unreachable-object-wc.jsp", Boolean.TRUE);
    	return resources;
    }
    
    /**
     * The three entry pages that isIndexPage opens when the instance is not a dashboard.
     */
    private static Map<String, Boolean> buildIndexPages() {
    	Map<String, Boolean> indexPages = new HashMap<>();
    	indexPages.put("/gc-index.jsp", Boolean.TRUE);
    	indexPages.put("/ft-index.jsp", Boolean.TRUE);
    	indexPages.put("/heap-index.jsp", Boolean.TRUE);
    	return indexPages;
    }
    
    /**
     * Report viewing, upload and web API paths, grouped by report family, that isReportPageURL
     * opens on non-dashboard instances.
     */
    private static Map<String, Boolean> buildReportPageMap() {
    	Map<String, Boolean> reportPages = new HashMap<>();
    	
    	reportPages.put("/diamondgc-report.jsp", Boolean.TRUE);
    	reportPages.put("/diamondGCS3Process", Boolean.TRUE);
    	reportPages.put("/my-gc-report.jsp", Boolean.TRUE);
    	reportPages.put("/my-gc-report", Boolean.TRUE);
    	reportPages.put("/gc-web-api", Boolean.TRUE);
    	
    	reportPages.put("/ft-thread-report.jsp", Boolean.TRUE);
    	reportPages.put("/ft-thread-report-multi.jsp", Boolean.TRUE);
    	reportPages.put("/fastthreadS3Process", Boolean.TRUE);
    	reportPages.put("/my-thread-report.jsp", Boolean.TRUE);
    	reportPages.put("/ft-web-api", Boolean.TRUE);
    	
    	reportPages.put("/heap-report-wc.jsp", Boolean.TRUE);
    	reportPages.put("/heap-report2_0.jsp", Boolean.TRUE);
    	reportPages.put("/my-heap-report.jsp", Boolean.TRUE);
    	reportPages.put("/my-heap-report", Boolean.TRUE);

    	return reportPages;
    }
    
    /**
     * No resources are held, so there is nothing to release.
     */
    @Override
    public void destroy() {
        //Do nothing
    }
}
