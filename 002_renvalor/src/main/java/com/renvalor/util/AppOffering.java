/*
 * Answers which features, menu items, limits and scripts a page may use, and what kind of
 * deployment this instance is. It combines the edition reported by AppOfferingEnum, the cloud role
 * reported by CloudUtil, the session user's per-product tier, and request parameters, headers and
 * servlet paths. Most display checks are a fixed chain of early returns. Many catch exceptions,
 * log them and return a fixed fallback, which is true for some methods and false for others. Two
 * lazily cached Boolean fields keep their first computed answer until their reset methods clear
 * them, and the academy and tracking page sets are built once when the class is initialized.
 */
package com.renvalor.util;

import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.license.ConcurrentLicense;
import com.renvalor.framework.license.UserLicenseLimit;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppOffering {
	private static final Logger s_logger = LogManager.getLogger(AppOffering.class);

	public static String OFFERING = "AppOffering";
	public static String FEATURE_2 = "Feature_2";
	public static String USERr_NO = "User No";

	/**
	 * isSecure matches the request parameter "s" against "t", ignoring case.
	 */
	public static String S_PARAM_KEY = "s";
	public static String S_PARAM_VALUE = "t";

	public static final String EXPERT_SYSTEM_PROPERTY = "disableExpertButton";
	public static String ENTERPRISE_PROPERTY = "enterprise";
	/**
	 * Together these form "y=t", and with the leading ampersand "&y=t", which isYCrashReport looks
	 * for in the Referer header.
	 */
	public static final String YCRASH_PARAM_KEY = "y";
	public static final String YCRASH_PARAM_VALUE = "t";
	public static final String YCRASH_URL_PARAM_ONLY = YCRASH_PARAM_KEY + "=" + YCRASH_PARAM_VALUE;
	public static final String YCRASH_URL_PARAM = "&" + YCRASH_URL_PARAM_ONLY;
	public static final String REFERER = "Referer";
	public static final String YC = "YC";

	public static final String ALL = "ALL";

	public static final String COOL_TOOLS = "LP=COOL_TOOLS";
	/**
	 * A request carrying isCT=true is treated as a cool tools request, and that check overrides
	 * every yCrash report signal in isYCrashReport.
	 */
	public static final String ISCOOLTOOLS_PARAM = "isCT";
	public static final String ISCOOLTOOLS_VALUE = "true";

	/**
	 * This method checks whether the instance is hosted in an enterprise.
	 */
	public static boolean isEnterpriseHosted() {
		return AppOfferingEnum.isEnterpriseHosted();
	}

	public static String getEnterpriseHostClient() {
		return AppOfferingEnum.getEnterpriseHostClient();
	}

	/**
	 * This method checks whether the running instance is an enterprise instance.
	 */
	public static boolean isEnterprise() {
		return AppOfferingEnum.isEnterprise();
	}

	/**
	 * This method checks whether a free instance is running.
	 */
	public static boolean isFree() {
		return AppOfferingEnum.isFree();
	}
	
	public static boolean isTrial() {
		return AppOfferingEnum.isTrial();
	}

	/**
	 * Picks which tier field of the User applies to the given product and returns null for any
	 * other App constant. A null user raises NullPointerException here, so callers wrap this call
	 * in a catch.
	 */
	public static UserType getUserType(App product, User user) {
		switch (product) {
		case GC_EASY:
			return user.getUserType();
		case FAST_THREAD:
			return user.getFtUserType();
		case HEAP_HERO:
			return user.getHhUserType();
		}
		return null;
	}

	/**
	 * Reads the "user" session attribute and the product from the request. A missing user fails
	 * inside getUserType and the swallowed exception yields false. Only an exact PREMIUM tier
	 * counts, so callers also ask isProPlusPlus to cover PREMIUM_PP.
	 */
	public static boolean isPro(HttpServletRequest request) {
		try {
			HttpSession session = request.getSession();
			User user = (User) session.getAttribute("user");
			App product = App.getApp(request);
			UserType userType = getUserType(product, user);
			if (userType == UserType.PREMIUM) {
				return Boolean.TRUE;
			}
		} catch (Exception E) {

		}
		return Boolean.FALSE;
	}

	public static boolean isProPlusPlus(HttpServletRequest request) {
		try {
			HttpSession session = request.getSession();
			User user = (User) session.getAttribute("user");
			App product = App.getApp(request);
			UserType userType = getUserType(product, user);
			if (userType == UserType.PREMIUM_PP) {
				return Boolean.TRUE;
			}
		} catch (Exception E) {

		}
		return Boolean.FALSE;
	}
	
	public static boolean isSecure(HttpServletRequest request) {
		String param = request.getParameter(S_PARAM_KEY);
		if (StringUtil.isValid(param) && param.equalsIgnoreCase(S_PARAM_VALUE)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * The checks run in a fixed order: null request, then cool tools, then y=t, then a non-blank
	 * "ou" or "de" parameter, then the Referer header. For example, isCT=true with y=t returns
	 * false, because the cool tools check comes first.
	 */
	public static boolean isYCrashReport(HttpServletRequest request) {
		try {
			if(request==null) {
				return Boolean.FALSE;
			}
			
			boolean isCoolToolsRequest = isCoolToolsRequest(request);
			if(isCoolToolsRequest) {
				return Boolean.FALSE;
			}
			
			String value = request.getParameter(YCRASH_PARAM_KEY);
			if (YCRASH_PARAM_VALUE.equals(value)) {
				return Boolean.TRUE;
			}
			
			String ouValue= request.getParameter("ou");
			if (StringUtil.isValid(ouValue)) {
				return Boolean.TRUE;
			}
			
			String deValue= request.getParameter("de");
			if (StringUtil.isValid(deValue)) {
				return Boolean.TRUE;
			}
			
			String URL = request.getHeader(REFERER);
			if (StringUtil.isValid(URL)) {
				// The Referer match needs "&y=t", so a Referer of "...?y=t" does not match through
				// this clause. The y=t clause is also ignored when the current request URL
				// contains index.jsp.
				return (URL.contains(ReportURL.overview.getUrlPrefix())
						|| URL.contains("yc-load-report")
						|| (URL.contains(YCRASH_URL_PARAM) && !request.getRequestURL().toString().contains("index.jsp")));
			}
		} catch (Exception e) {
			s_logger.error("Failed in isYCrashReport(): " + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}
	
	public static boolean isCoolToolsRequest(HttpServletRequest request) {
		String isCoolTools = request.getParameter(ISCOOLTOOLS_PARAM);
		if (ISCOOLTOOLS_VALUE.equals(isCoolTools)) {
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	/**
	 * Builds the RCA storage directory for this request and checks whether the agent log file
	 * exists under it. The directory string is concatenated directly with the file name, so no
	 * separator is added here. Failures are logged and give false.
	 */
	public static boolean isYCrashAgent(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String storagePath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			return storeMan.doesFileExist(storagePath.concat(YCrashDataType.AGENT_LOG.fileName()));
		} catch (Exception e) {
			s_logger.error("Failed in isYCrashAgent(): " + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}

	/**
	 * This method checks whether files are stored at a remote location. It also
	 * considers the dashboard deployment, which is remote by default.
	 */
	public static boolean isRemoteLocation() {
		if (isEnterprise() || isEnterpriseHosted() || CloudUtil.isDashboardInstance()) {
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	/**
	 * A dashboard instance always downloads remotely. Enterprise and enterprise-hosted instances
	 * do so only when remote storage is configured.
	 */
	public static boolean isRemoteDownloadHeapdump() {
		if (CloudUtil.isDashboardInstance()) {
			return Boolean.TRUE;
		}
		
		if ((isEnterprise() || isEnterpriseHosted()) && (isRemoteStorage())) {
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	/**
	 * This method checks whether the request carries a remote location parameter.
	 */
	public static boolean isRemoteLocation(HttpServletRequest request) {
		String remoteLocation = request.getParameter("location");
		if (StringUtil.isValid(remoteLocation)) {
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	/**
	 * True only for enterprise instances that are not running under an FT license.
	 */
	public static boolean showThreadStackTraces() {
		if (isEnterprise() && !LCFilter.isFTLicense()) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	/**
	 * This method returns a boolean value for yCrash Enterprise, dashboard and receiver.
	 */
	public static boolean isYCDeployment() {
		if(isEnterprise() || CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}
	
	/**
	 * Caches isDashboardActivated. Null means the answer has not been computed yet.
	 */
	public static Boolean s_isDashboardActivated;

	/**
	 * Null until isRemoteStorage first asks StorageConfigurations. After that the cached answer is
	 * returned until resetIsRemoteStorage clears it, so a storage configuration made later is only
	 * seen after a reset.
	 */
	private static Boolean isRemoteStorage = null;

	public static void resetIsRemoteStorage() {
		isRemoteStorage = null;
	}

	public static boolean isRemoteStorage() {
		if (isRemoteStorage != null) {
			return isRemoteStorage;
		}

		isRemoteStorage =  StorageConfigurations.isStorageConfigured() ? Boolean.TRUE : Boolean.FALSE;

		return isRemoteStorage;
	}
	
	/**
	 * A free instance that is neither a dashboard nor enterprise-hosted always shows sign-in.
	 * Every other case depends on whether the dashboard is activated. Exceptions give false.
	 */
	public static boolean displaySignInMenuItem(HttpServletRequest request) {
		try {
			if (isFree()) {
				if(!CloudUtil.isDashboardInstance() && !isEnterpriseHosted()) {
					return Boolean.TRUE;
				}
			}

			return isDashboardActivated();
		} catch (Exception e) {
			s_logger.error("Failed to compute displaySignInMenuItem: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	public static boolean devOpsChampion() {
		if (isFree()) {
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}
	
	
	
	/**
	 * The ALL product activates the dashboard, and otherwise GC_DASHBOARD must be among the
	 * configured products. An exception caches false, and that false stays until
	 * resetIsDashboardActivated is called.
	 */
	public static boolean isDashboardActivated() {
		if (s_isDashboardActivated != null) {
			return s_isDashboardActivated;
		}
		try {
			List<Product> products = LCFilter.getConfiguredProducts();
			if(products.contains(Product.ALL)){
				s_isDashboardActivated = Boolean.TRUE;
				return s_isDashboardActivated;
			}
			s_isDashboardActivated = (LCFilter.getConfiguredProducts().contains(Product.GC_DASHBOARD));
		} catch (Exception e) {
			s_logger.error("Failed to do isDashboardActivated(): " + ExceptionUtil.getDetails(e));
			s_isDashboardActivated = Boolean.FALSE;
		}
		return s_isDashboardActivated;
	}

	protected static void resetIsDashboardActivated() {
		s_isDashboardActivated = null;
	}

	/**
	 * Shown only under concurrent user licensing when the request's session is within the
	 * concurrent limit.
	 */
	public static boolean displayCloseSessionInMenuItem(HttpServletRequest request) {
		try {
			if ((UserLicenseLimit.getUserLicenseType() == UserLicenseLimit.CONCURRENT)) {
				if (ConcurrentLicense.isSessionWithInLimit(request)) {
					return Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute displayCloseSessionMenuItem: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * This method is to hide all the premium features from the FT app.
	 */
	public static boolean displayFTPremiumFeature(HttpServletRequest request) {
		try {
			if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
				return Boolean.TRUE;
			}

			if (isPro(request) || isProPlusPlus(request)) {
				return Boolean.TRUE;
			}

			if (isSecure(request)) {
				return Boolean.TRUE;
			}

			if (isYCrashReport(request)) {
				return Boolean.TRUE;
			}

			if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		} catch (Exception e) {
			s_logger.error("Failed to compute displayFTPremiumFeature: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.TRUE;
	}
	
	/**
	 * A free instance may download only as a dashboard. Enterprise, enterprise-hosted and trial
	 * instances always may. An exception returns true.
	 */
	public static boolean isDownloadAllowed(HttpServletRequest request) {
		try {
			if(isFree() && CloudUtil.isDashboardInstance()) {
				return Boolean.TRUE;
			}
			
			if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
				return Boolean.TRUE;
			}

			return Boolean.FALSE;
		} catch (Exception e) {
			s_logger.error("Failed to compute displayFTPremiumFeature: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Returns true for every request, whatever its content.
	 */
	public static boolean isHHProblemAllowed(HttpServletRequest request) {
		return Boolean.TRUE;
	}
	

	/**
	 * This method is to hide many of the premium features.
	 */
	public static boolean displayPremiumFeature(HttpServletRequest request) {
		try {
			if (ChinaUtil.isChinese()) {
				return Boolean.TRUE;
			}
			
			if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
				return Boolean.TRUE;
			}

			if (isPro(request) || isProPlusPlus(request)) {
				return Boolean.TRUE;
			}

			if (isSecure(request)) {
				return Boolean.TRUE;
			}

			if (isYCrashReport(request)) {
				return Boolean.TRUE;
			}
			
			if (CloudUtil.isDashboardInstance()) {
				return Boolean.TRUE;
			}

			return Boolean.FALSE;
		} catch (Exception e) {
			s_logger.error("Failed to compute displayPremiumFeature: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.TRUE;
	}

	/**
	 * The first matching tier wins: enterprise, hosted or trial get the enterprise size, pro or
	 * pro plus plus users get the pro size, and everyone else gets the public size, which is also
	 * the fallback on error.
	 */
	public static long permittedUploadSize(HttpServletRequest request) {
		try {
			if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
				return S3FormBuilder.ENTERPRISE_CONTENT_SIZE;
			}

			if (isPro(request) || isProPlusPlus(request)) {
				return S3FormBuilder.PRO_CONTENT_SIZE;
			}
			
			return S3FormBuilder.PUBLIC_CONTENT_SIZE;
		} catch (Exception e) {
			s_logger.error("Failed to compute displayPremiumFeature: " + ExceptionUtil.getDetails(e));
		}
		return S3FormBuilder.PUBLIC_CONTENT_SIZE;
	}

	public static boolean displayTerms(HttpServletRequest request) {
		try {
			if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
				return Boolean.FALSE;
			}

			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to compute displayAcceptTerms: " + ExceptionUtil.getDetails(e));
		}

		return Boolean.TRUE;
	}
	/**
	 * Payments and report tags share the review menu rule, so they are hidden on enterprise,
	 * hosted, trial and dashboard instances.
	 */
	public static boolean displayPayments(HttpServletRequest request) {
		return displayUserReviewMenuItem(request);
	}

	public static boolean displayReportTags(HttpServletRequest request) {
		return displayUserReviewMenuItem(request);
	}
	
	/**
	 * Unlike displayUserReviewMenuItem, this also hides the subscription on receiver instances.
	 */
	public static boolean displayNewsletterSubscription(HttpServletRequest request) {
		try {

			if (isEnterprise() ||
					isEnterpriseHosted() || isTrial()
					|| CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to compute displayNewsletterSubscription: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.TRUE;
	}

	public static boolean displayUserReviewMenuItem(HttpServletRequest request) {
		try {

			if (isEnterprise() ||
					isEnterpriseHosted() || isTrial()
					|| CloudUtil.isDashboardInstance()) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to compute displayUserReviewMenuItem: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.TRUE;
	}

	/**
	 * Unlike the menu item check, an exception here returns false, and printer-friendly and yCrash
	 * report views also hide the form.
	 */
	public static boolean displayUserReviewForm(boolean isPrinterFriendly, HttpServletRequest request) {
		try {
			if(CloudUtil.isDashboardInstance()) {
				return Boolean.FALSE;
			}
			if (isPrinterFriendly) {
				return Boolean.FALSE;
			}

			if (isYCrashReport(request)) {
				return Boolean.FALSE;
			}
			if (isEnterprise() ||
					isEnterpriseHosted() || isTrial()) {
				return Boolean.FALSE;
			}

			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to compute displayUserReviewMenuItem: " + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}
	
	/**
	 * Trial instances are not excluded, so they show the button. The disableExpertButton system
	 * property set to "true", in any case, hides it everywhere.
	 */
	public static boolean showExpertButton(HttpServletRequest request) {
		try {
			if(CloudUtil.isDashboardInstance()) {
				return Boolean.FALSE;
			}
			if (ChinaUtil.isChinese()) {
				return Boolean.FALSE;
			}
			
			if (isYCrashReport(request)) {
				return Boolean.FALSE;
			}

			if (isEnterprise() ||
					isEnterpriseHosted()) {
				return Boolean.FALSE;
			}
			//System property that disables the expert button
			String isDisableExpertButton = System.getProperty(EXPERT_SYSTEM_PROPERTY);
			if (String.valueOf(true).equalsIgnoreCase(isDisableExpertButton)) {
				return Boolean.FALSE;
			}

			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to show Expert Button: " + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}
	
	/**
	 * Returns the inverse of displayFTPremiumFeature, so the subscribe button appears exactly when
	 * FT premium features are hidden. Free instances that pass none of that method's checks get
	 * true.
	 */
	public static boolean showSubscribeButton(HttpServletRequest request) {
		try {
			if (displayFTPremiumFeature(request)) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to show Subscribe Button: " + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}

	/**
	 * Any non-blank "app" system property hides the menu. Beyond that, only enterprise or trial
	 * instances show it, and free instances fall through to false.
	 */
	public static boolean displayToolsMenuItem(HttpServletRequest request) {
		try {
			if (isEnterpriseHosted() || CloudUtil.isDashboardInstance())  {
				return Boolean.FALSE;
			}

			String appProperty = System.getProperty("app");
			if(StringUtil.isValid(appProperty)) {
				return Boolean.FALSE;
			}
			
			if (isEnterprise() || isTrial()) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to display Tool menu: " + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}
	
	/**
	 * True when the isWCReport parameter equals "true", ignoring case.
	 */
	public static boolean isWorldClassReportRequest(HttpServletRequest request) {
		try {
			String isWorldClassReport = request.getParameter("isWCReport");
			if (StringUtil.isValid(isWorldClassReport) && String.valueOf(true).equalsIgnoreCase(isWorldClassReport)) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to check whether request is world class report request - " + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}

	public static boolean isYCPE() {
		if(CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;

	}
	

	/**
	 * Exact servlet path comparison, so query strings and other paths do not match.
	 */
	public static boolean isAcademyAppHomePage(HttpServletRequest request) {
	
		String path = request.getServletPath();
		
		if("/java-performance-training.jsp".equals(path)) {
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}
	
	public static boolean isAcademyAppCoursePage(HttpServletRequest request) {
		
		String path = request.getServletPath();
		
		if("/ac-course-java-performance.jsp".equals(path)) {
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}
	
	/**
	 * Used as a set: only the keys are read, and each value is TRUE.
	 */
	private static final Map<String, Boolean> academyPages = buildAcademyPages();

	public static final String GC_INDEX_PAGE = "/gc-index.jsp";
	public static final String INDEX_PAGE = "/index.jsp";
	public static final String FT_INDEX_PAGE = "/ft-index.jsp";
	public static final String GC_REPORT_PAGE = "/diamondgc-report.jsp";
	public static final String FT_REPORT_PAGE = "/ft-thread-report.jsp";
	public static final String FT_REPORT_MULTI_PAGE = "/ft-thread-report-multi.jsp";
	public static final String HEAP_REPORT_PAGE = "/heap-report-wc.jsp";
	public static final String HEAP_INDEX_PAGE = "/heap-index.jsp";
	public static final String FT_THREAD_REPORT_PAGE = "/threads.jsp";
	public static final String FT_SAME_STATE_REPORT_PAGE = "/same-state-threads.jsp";
	public static final String FT_CALL_TREE_REPORT_PAGE = "/ft-full-call-tree.jsp";
	
	public static final String YC_INDEX_PAGE = "/yc-index.jsp";
	public static final String YC_CALENDAR_PAGE = "/yc-dashboard-calendar.jsp";
	
	/**
	 * True for any of the three academy paths, or for any request with a non-blank "lp" parameter
	 * whatever its path.
	 */
	public static boolean isAcademyAppPages(HttpServletRequest request) {
		
		String path = request.getServletPath();
		
		String lpParam = request.getParameter("lp");
		
		if(academyPages.containsKey(path) || StringUtil.isValid(lpParam)) {
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}
	
	private static Map<String, Boolean> buildAcademyPages() {
		
		Map<String, Boolean> map = new HashMap<>();
		map.put("/java-performance-training.jsp", Boolean.TRUE);
		map.put("/ac-course-java-performance.jsp", Boolean.TRUE);
		map.put("/ac-checkout.jsp", Boolean.TRUE);
		
		return map;
	}
	
	private static final Map<String, Boolean> hotJarPagesPages = buildHotJarTrackingPages();
	
	/**
	 * Shows the tracking script only on instances that are not enterprise, hosted or trial, and
	 * only when the servlet path is in the page set. Errors give false.
	 */
	public static boolean displayHotJarScript(HttpServletRequest request) {
		
		try {
			
			String path = request.getServletPath();
			
			if( !(isEnterprise() || isEnterpriseHosted() || isTrial()) && hotJarPagesPages.containsKey(path)) {
				
				return Boolean.TRUE;
			}
			
		}catch(Exception e) {
			s_logger.error("Failed to display hot jar script: " + ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}
	
	/**
	 * Lists the index, report and dashboard page paths plus the training page, all keyed by exact
	 * servlet path.
	 */
	private static Map<String, Boolean> buildHotJarTrackingPages() {
		
		Map<String, Boolean> map = new HashMap<>();
		
		map.put(INDEX_PAGE, Boolean.TRUE);
		map.put(GC_INDEX_PAGE, Boolean.TRUE);
		map.put(GC_REPORT_PAGE, Boolean.TRUE);
		map.put(FT_INDEX_PAGE, Boolean.TRUE);
		map.put(FT_REPORT_PAGE, Boolean.TRUE);
		map.put(FT_REPORT_MULTI_PAGE, Boolean.TRUE);
		map.put(FT_THREAD_REPORT_PAGE, Boolean.TRUE);
		map.put(FT_SAME_STATE_REPORT_PAGE, Boolean.TRUE);
		map.put(FT_CALL_TREE_REPORT_PAGE, Boolean.TRUE);
		map.put(HEAP_INDEX_PAGE, Boolean.TRUE);
		map.put(HEAP_REPORT_PAGE, Boolean.TRUE);
		map.put(YC_INDEX_PAGE, Boolean.TRUE);
		map.put(YC_CALENDAR_PAGE, Boolean.TRUE);
		map.put("/java-performance-training.jsp", Boolean.TRUE);
		
		return map;
	}
	
}
