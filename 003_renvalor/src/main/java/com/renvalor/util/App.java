/*
 * Each constant bundles one product's display name with the page, asset and key strings its web
 * layer uses, passed positionally to the constructor and read back through plain accessors that
 * return null where a product has no such entry. getApp(HttpServletRequest) resolves the constant
 * for a request by checking, in order, a base64-encoded "a" parameter or attribute, the session's
 * "application" attribute and the "app" system property, falling back to NO_APP. Name matching
 * goes through lineantValueOf, which compares against toString(), so the display name must arrive,
 * not the constant name. getApp() runs the same lookup without a request and substitutes YC for
 * NO_APP.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum App {
	/**
	 * Arguments follow the constructor's parameter order, name first and quotePage last; inserting
	 * or dropping one value shifts every later value into the wrong field.
	 */
	GC_EASY("GCeasy", "./gc-index.jsp", "./gc-error.jsp", "/gc-quote-confirmation.jsp", "/gc-reset-password.jsp",
			"/gc-registration-confirmed.jsp", "/gc-trial-registration-confirmed.jsp", "gc-payment-history.jsp",
			"./gc-subscription-cancellation-confirmation.jsp", "SECRET_KEY_PLACEHOLDER",
			"gc-personnel-confirmation.jsp", "./gc-thankyou.html", "gc-user-review.jsp",
			"assets/new-gc/img/gc-favicon.ico", "gc-header.jsp", "gc-menu.jsp", "gc-footer.jsp",
			"gc-trial-registration.jsp", "gc-demo-request.jsp", "gc-dashboard.jsp", "pricing.jsp",
			"how-to-analyze-garbage-collection-log.jsp", "gc-my-profile.jsp", "gc-payment-history.jsp",
			"gc-alert-setting.jsp", "gc-signin-modal.jsp", "gc-signup-modal.jsp", "gc-signup.jsp",
			"gc-subscription.jsp", "gc-forgot-password.jsp", "gc-quote.jsp"),

	/**
	 * alertSettings is null here, so alertSettingsPage() returns null for this product.
	 */
	FAST_THREAD("fastThread", "./ft-index.jsp", "./ft-error.jsp", "/ft-quote-confirmation.jsp",
			"/ft-reset-password.jsp", "/ft-registration-confirmed.jsp", "/ft-trial-registration-confirmed.jsp",
			"./ft-card-update-confirmation.jsp", "./ft-subscription-cancellation-confirmation.jsp",
			"SECRET_KEY_PLACEHOLDER", "ft-personnel-details-confirmation.jsp", "./ft-thankyou.html",
			"ft-user-review.jsp", "assets/images/ft-favicon.ico", "ft-header.jsp", "ft-menu.jsp", "ft-footer.jsp",
			"ft-trial-registration.jsp", "ft-demo-request.jsp", "ft-dashboard.jsp", "ft-pricing.jsp",
			"how-to-analyze-thread-dump-faq.jsp", "ft-my-profile.jsp", "ft-payment-history.jsp", null,
			"ft-signin-modal.jsp", "ft-signup-modal.jsp", "ft-signup.jsp", "ft-subscription.jsp",
			"ft-forgot-password.jsp", "ft-quote.jsp"),

	/**
	 * Header, footer, favicon and every page from demo request through forgot password are null;
	 * callers get null from those accessors.
	 */
	HEAP_HERO("HeapHero", "./heap-index.jsp", "./heap-error.jsp", "/heap-quote-confirmation.jsp",
			"/heap-reset-password.jsp", "/heap-registration-confirmed.jsp", "/heap-trial-registration-confirmed.jsp",
			"./heap-card-update-confirmation.jsp", "./heap-subscription-cancellation-confirmation.jsp",
			"SECRET_KEY_PLACEHOLDER", null, "./heap-thankyou.html", "/heap-user-review.jsp", null,
			null, "heap-menu.jsp", null, "heap-trial-registration.jsp", null, null, null, null, null, null, null, null,
			null, null, null, null, "heap-quote.jsp"),

	/**
	 * Only the name, index, error and registration-confirmation entries are set; every other
	 * accessor, getSecretKey() included, returns null.
	 */
	RUN_METRICS("runMetrics", "./run-index.jsp", "./run-error.jsp", null, null, "/run-registration-confirmed.jsp", null,
			null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
			null, null, null, null, null, null),

	/**
	 * Both the display name "yCrash" (any case) and the alias "yc" resolve here, and getApp()
	 * falls back to this constant.
	 */
	YC("yCrash", "./index.jsp", "./yc-error.jsp", null, "./ycc-reset-password.jsp", null,
			"yc-trial-registration-confirmed.jsp", null, null, "SECRET_KEY_PLACEHOLDER", null,
			"./yc-thankyou.html", null, "assets/yc-images/favicon/favicon.ico", null, "yc-gc-menu.jsp",
			"yc-gc-footer.jsp", "yc-trial.jsp", null, null, null, null, null, null, null, null, null, null, null, null,
			null),

	YCC("yCrash-Cloud", "./yc-index.jsp", "./yc-error.jsp", null, "./yc-reset-password.jsp", null, null, null, null,
			"SECRET_KEY_PLACEHOLDER", null, null, null, "assets/yc-images/favicon/favicon.ico", null,
			"yc-gc-menu.jsp", null, null, null, null, null, null, null, null, null, null, null, null, null,
			"yc-forgot-password.jsp", null),

	/**
	 * Index and error pages are null; only the name and the thank-you page are set.
	 */
	YC_TOP("yCrash-top", null, null, null, null, null, null, null, null, null, null, "./yc-top-thankyou.html", null,
			null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null),

	/**
	 * The thank-you entry is the same "/error.jsp" as the error page.
	 */
	YC_ANSWERS("yCrash Answers", "./index.jsp", "/error.jsp", null, "/reset-password.jsp", null, null, null, null,
			"SECRET_KEY_PLACEHOLDER", null, "/error.jsp", null, null, null, null, null, null, null,
			null, null, null, null, null, null, null, null, null, null, "/forgot-password.jsp", null),

	/**
	 * The index entry "./java-performance-training" has no .jsp extension; after the
	 * reset-password page only signUpPage and forgotPwd are set.
	 */
	ACADEMY("Academy", "./java-performance-training", "./error.jsp", null, "/yc-reset-password.jsp", null, null, null,
			null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
			null, "yc-signup.jsp", null, "yc-forgot-password.jsp", null),

	/**
	 * Fallback returned by getApp when nothing resolves; lineantValueOf has no branch for "noApp",
	 * so this constant is never selected by name.
	 */
	NO_APP("noApp", "/index.jsp", "/error.jsp", null, null, null, null, null, null, null, null, "/error.jsp", null,
			null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);

	/**
	 * System property read by getApp as the last source, e.g. -Dapp=fastThread resolves to
	 * FAST_THREAD.
	 */
	public static final String APP_SYS_PROPERTY = "app";
	/**
	 * Name shared by the request parameter and the request attribute; either must carry the base64
	 * encoding of a display name.
	 */
	public static final String APP_HTTP_PARAMETER = "a";
	/**
	 * Matches the literal session key getApp reads, so an App stored in the session under this
	 * name is picked up before the system property.
	 */
	public static final String APP = "application";

	private static final Logger s_logger = LogManager.getLogger(App.class);

	/*
	 * E N U M F I E L D S
	 */
	private String appName;
	/**
	 * Paths mix the "./x", "/x" and bare "x" forms; fwdFriendlyURL turns the "./" form into the
	 * "/" form.
	 */
	private String indexPage;
	private String errorPage;
	private String quoteConfirmationPage;
	private String resetPasswordPage;
	private String registrationConfirmationPage;
	private String trialRegistrationConfirmationPage;
	private String cardUpdateConfirmationPage;
	private String subscriptionCancelationConfirmationPage;
	/**
	 * Null for RUN_METRICS, YC_TOP, ACADEMY and NO_APP, so getSecretKey() can return null.
	 */
	private String secretKey;
    private String personnelDetailsConfirmationPage;
	private String thankyouPage;
	private String userReviewPage;
	private String favIcn;
    private String header;
	private String menu;
	private String footer;
	private String trialRegistration;
	private String demoRequest;
	private String dashboard;
	private String pricing;
	private String faq;
	private String myProfile;
	private String paymentHistory;
	private String alertSettings;
	private String signInModal;
	private String signUpModal;
	private String signUpPage;
	private String subscriptionPage;
	private String forgotPwd;
	private String quotePage;
	

	public static final String DEFAULT_ERROR_PAGE = "./error.jsp";
	public static final String DEFAULT_INDEX_PAGE = "./index.jsp";
	
	
	/**
	 * Extra alias for YC in lineantValueOf, compared with equals, so "yc" resolves but "YC" does
	 * not.
	 */
	public static final String YC_STRING = "yc";

	/**
	 * Convert forward Friendly URL
	 * 
	 * @param url
	 *            to be convert
	 * @return Converted URL.
	 */
	public static String fwdFriendlyURL(String url) {
		try {
			// Every "./" is replaced, not just a leading one: "./a/./b" becomes "/a//b". A null
			// url throws here, the error is logged and null is returned.
			return url.replace("./", "/");
		} catch (Exception e) {
			s_logger.error("Failed to compute filter friendly URL: " + url);
		}
		return url;
	}

	/**
	 * Lookup application data from the runtime context and return that.
	 * Lookup is made in the following order.
	 * 1. base64 encoded http parameter or request attribute - if request is not null
	 * 2. session attribute - if request is not null and a session exists
	 * 3. system property - if not null or no value ('')
	 * 
	 * @param request
	 *            from which application data to be retrieved.
	 * @return App data from current runtime context. Returns noApp if
	 *         configuration is not found.
	 */
	public static App getApp(HttpServletRequest request) {

		try {
			// With no request only the system property is consulted.
			if (request != null) {
                String encodedAppName = request.getParameter(APP_HTTP_PARAMETER);
                // The parameter wins; the request attribute of the same name is read only when the
                // parameter fails StringUtil.isValid.
                encodedAppName = (!StringUtil.isValid(encodedAppName)) ? (String)request.getAttribute(APP_HTTP_PARAMETER) : encodedAppName;
				if (StringUtil.isValid(encodedAppName)) {
                    try {
                        // A value that fails to decode, or decodes to a name lineantValueOf
                        // rejects, lands in the catch below and the lookup falls through to the
                        // session; a decoded "gceasy" matches GC_EASY because case is ignored,
                        // while "GC_EASY" is rejected.
                        String decodedAppName = CodecUtil.base64Decode(encodedAppName);
                        return App.lineantValueOf(decodedAppName);
                    } catch (Exception e) {
                        s_logger.error("Failed to decode AppName: " + ExceptionUtil.getDetails(e));
                    }
                }

				// getSession(false) keeps this lookup from creating a session.
				HttpSession session = request.getSession(false);
				if (session != null) {
					// If the attribute holds anything other than an App, the cast throws and the
					// outer catch returns NO_APP without trying the system property.
					App app =  (App) session.getAttribute("application");
					if (app != null) {
						return app;
					}
				}
			}
			String appProperty = System.getProperty(APP_SYS_PROPERTY);

			if (StringUtil.isValid(appProperty)) {
				// lineantValueOf returns a constant or throws, so an unknown property value goes
				// to the outer catch and ends as NO_APP.
				App app = App.lineantValueOf(appProperty);
				if (app != null) {
					return app;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to getAppname: " + ExceptionUtil.getDetails(e));
		}
		return NO_APP;
	}

	/**
	 * This method can be more user-friendly compared to Enum.valueOf(). It throws
	 * IllegalArgumentException: Invalid Product Type if product name is not defined in Enum.
	 * 
	 * @param productTypeString
	 *            - product name
	 * @return Product
	 */
	public static App lineantValueOf(String productTypeString) {
		// Null or any value StringUtil.isValid rejects is refused before comparing.
		if (!StringUtil.isValid(productTypeString)) {
			throw new IllegalArgumentException("Invalid Product Type: " + productTypeString);
		}
		// Each branch compares against toString(), the display name: "HEAPHERO" gives HEAP_HERO
		// and "yc" gives YC, while "YC" and "noApp" reach the final throw.
		if (productTypeString.equalsIgnoreCase(GC_EASY.toString())) {
			return GC_EASY;
		} else if (productTypeString.equalsIgnoreCase(FAST_THREAD.toString())) {
			return FAST_THREAD;
		} else if (productTypeString.equalsIgnoreCase(HEAP_HERO.toString())) {
			return HEAP_HERO;
		} else if (productTypeString.equalsIgnoreCase(YC.toString()) || productTypeString.equals(YC_STRING)){
			return YC;
		} else if (productTypeString.equalsIgnoreCase(YC_TOP.toString())){
			return YC_TOP;
		} else if (productTypeString.equalsIgnoreCase(YC_ANSWERS.toString())){
			return YC_ANSWERS;
		} else if (productTypeString.equalsIgnoreCase(RUN_METRICS.toString())){
			return RUN_METRICS;
		} else if (productTypeString.equalsIgnoreCase(YCC.toString())){
            return YCC;
        } else if (productTypeString.equalsIgnoreCase(ACADEMY.toString())) {
                return ACADEMY;
		} else {
			throw new IllegalArgumentException("Invalid Product Type: " + productTypeString);
		}
	}

	/*
	 * C O N S T R U C T O R
	 */

	App(String appName, String indexPage, String errorPage, String quoteConfirmationPage, String resetPasswordPage,
			String registrationConfirmationPage, String trialRegistrationConfirmationPage, 
            String cardUpdateConfirmationPage, String subscriptionCancelationConfirmationPage,
            String secretKey, String personnelDetailsConfirmationPage, String thankyouPage, String userReviewPage,
			String favIcn, String header, String menu, String footer, String trialRegistration, String demoRequest,
			String dashboard, String pricing, String faq, String myProfile, String paymentHistory, String alertSettings, 
			String signInModal, String signUpModal, String signUpPage, String subscriptionPage, String forgotPwd, String quotePage) {
		// Arguments are stored as given; a null is kept and later returned by the matching
		// accessor.
		this.appName = appName;
		this.indexPage = indexPage;
		this.errorPage = errorPage;
		this.quoteConfirmationPage = quoteConfirmationPage;
		this.resetPasswordPage = resetPasswordPage;
		this.registrationConfirmationPage = registrationConfirmationPage;
		this.trialRegistrationConfirmationPage = trialRegistrationConfirmationPage;
		this.cardUpdateConfirmationPage = cardUpdateConfirmationPage;
		this.subscriptionCancelationConfirmationPage = subscriptionCancelationConfirmationPage;
		this.secretKey = secretKey;
        this.personnelDetailsConfirmationPage = personnelDetailsConfirmationPage;
		this.thankyouPage = thankyouPage;
		this.userReviewPage = userReviewPage;
		this.favIcn = favIcn;
        this.header = header;
		this.menu = menu;
		this.footer = footer;
		this.trialRegistration = trialRegistration;
		this.demoRequest = demoRequest;
		this.dashboard = dashboard;
		this.pricing = pricing;
		this.faq = faq;
		this.myProfile = myProfile;
		this.paymentHistory = paymentHistory;
		this.alertSettings = alertSettings;
		this.signInModal = signInModal;
		this.signUpModal = signUpModal;
		this.signUpPage = signUpPage;
		this.subscriptionPage = subscriptionPage;
		this.forgotPwd = forgotPwd;
		this.quotePage = quotePage;
	}

	/*
	 * P U B L I C M E T H O D S
	 */
	@Override
	public String toString() {
		// The display name doubles as the lookup key in lineantValueOf, so renaming it changes
		// which strings resolve to this constant.
		return appName;
	}

	public String indexPage() {
		return indexPage;
	}

	public String thankyouPage() {
		return thankyouPage;
	}
	
	public String errorPage() {
		return errorPage;
	}

	public String quoteConfirmationPage() {
		return quoteConfirmationPage;
	}

	public String resetPasswordPage() {
		return resetPasswordPage;
	}

	public String registrationConfirmationPage() {
		return registrationConfirmationPage;
	}
	
	public String trialRegistrationConfirmationPage() {
		return trialRegistrationConfirmationPage;
	}
	
	public String cardUpdateConfirmationPage() {
		return cardUpdateConfirmationPage;
	}

	public String subscriptionCancelationConfirmationPage() {
		return subscriptionCancelationConfirmationPage;
	}

	public String getSecretKey() {
		return secretKey;
	}

    public String personnelDetailsConfirmationPage() {
        return personnelDetailsConfirmationPage;
	}
	
	public String userReviewPage() {
		return userReviewPage;
	}

	public String getFavIcn() {
		return favIcn;
	}

    public String getHeader() {
        return header;
    }

	public String getMenu() {
		return menu;
	}

	public String getFooter() {
		return footer;
	}

	/**
	 * Accessor and field names differ from here on, e.g. trialRegistrationPage() reads
	 * trialRegistration and forgotPwdPage() reads forgotPwd.
	 */
	public String trialRegistrationPage() {
		return trialRegistration;
	}

	public String demoRequestPage() {
		return demoRequest;
	}

	public String dashboardPage() {
		return dashboard;
	}

	public String pricingPage() {
		return pricing;
	}

	public String faqPage() {
		return faq;
	}

	public String myProfilePage() {
		return myProfile;
	}

	public String paymentHistoryPage() {
		return paymentHistory;
	}

	public String alertSettingsPage() {
		return alertSettings;
	}

	public String signInModal() {
		return signInModal;
	}

	public String signUpModal() {
		return signUpModal;
	}

	public String signUpPage() {
		return signUpPage;
	}

	public String subscriptionPage() {
		return subscriptionPage;
	}

	public String forgotPwdPage() {
		return forgotPwd;
	}

	public String quotePage() {
		return quotePage;
	}
	/**
	 * Get current runtime application data. Method get app data using runtime
	 * context by passing null to getApp(HttpServletRequest) method.
	 * 
	 * @return App data.
	 */
	public static App getApp() {
		// Passing null skips parameter, attribute and session, so only the "app" system property
		// decides: -Dapp=GCeasy gives GC_EASY, while an unset or unknown property gives YC instead
		// of NO_APP.
		App app = App.getApp(null);
		return (app != NO_APP ? app : App.YC);
	}
}
