/*
 * Holds the user-facing error texts, several of them HTML fragments with sign-in links, and the
 * helpers that pass an error message to an error page and read it back. Writers store the message
 * under the "error" key in the session or the request. They then redirect, forward or write the
 * page path for the given App, and most overloads default to NO_APP. On the error page,
 * getErrorData finds the message through a fixed order of sources, and getErrorMessage and
 * getErrorTitle decode it from optional base64 and split it into title and message at "_@_".
 */
package com.renvalor.util;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.servlet.RememberSessionFilter;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserErrorUtil extends BaseUserErrorUtil {

	public static final Logger s_logger = LogManager.getLogger(UserErrorUtil.class);
	public static final String SIGN_IN = "To see the requested page, please <a href='gc-signin-modal.jsp' type='button' class='hover-details' data-toggle='modal' data-target='#signin_modal'><u>sign in</u></a>.";
	public static final String FT_SIGN_IN = "To see the requested page, please <a href='ft-signin-modal.jsp' type='button' class='hover-details' data-toggle='modal' data-target='#signin_modal'><u>sign in</u></a>.";
	public static final String YCC_SIGN_IN = "To see the requested page, please <a href=\"#modal-signin\" rel=\"modal:open\" type='button' class='hover-details color-green hyperlink'><u>sign in</u></a>.";
	public static final String UNABLE_TO_HANDLE_REQUEST = "Sorry, we are unable to handle your request!";
	public static final String SESSION_EXPIRED = "Sorry, your session has expired. ";
	public static final String REC_DISCALIMER = "(<b>CAUTION:</b> Please do thorough testing before implementing below recommendations.)";
	public static final String UPLOAD_AGAIN = "If you would like to view the report, please upload your file once again!";
	/**
	 * Built by concatenation, so edits to SESSION_EXPIRED, UPLOAD_AGAIN or SIGN_IN carry into
	 * these combined texts.
	 */
	public static final String SESSION_EXPIRED_NEW_UPLOAD = SESSION_EXPIRED + UPLOAD_AGAIN;
	public static final String SESSION_EXPIRED_SIGN_IN = SESSION_EXPIRED + SIGN_IN;
	public static final String GENERIC_ERROR = "Sorry, Failed to handle your request";
	public static final String REPORT_SHARING_FAILED = "Failed to share the Report";
	public static final String   STATUS_CODE                                = "statusCode";
	
	public static final String AC_SIGN_IN = "To see the requested page, please <a id=\"academy-signin\" href=\"#modal-signin\" rel=\"modal:open\" data-ac=\"ac-signin\" type='button' class='hover-details color-green hyperlink'><u>sign in</u></a>.";
	public static final String FAILED_TO_UPLOAD_YOUR_FILE = "Failed to upload your file. It's caused because of one of the following reasons:<br/>"			
			+ "<ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>"			
			+ "<li> You are using old version of the browser. Try a different browser or newer version</li>"			
			+ "<li> File size is very large.</li></ol><br/>";
	public static final String FILE_DELETED = "Unable to find Report file. Is this file deleted?";
	public static final String FAILED_TO_UNCOMPRESS = "Failed to uncompress the file. Make sure properly compressed (*.zip, *.gzip) file is uploaded. If not upload the file with out compression.";
	public static final String PARSING_FAILED = "File not recognized. Please check whether you uploaded right file.";
	
	public static final String GC_PARSING_FAILED = "GC Log format not recognized. Please check whether you uploaded right GC log file.";
	public static final String REFRESH_NOT_SUPPORTED = "It looks like Refresh button is clicked. We don't support Refresh on this page, in respect to our green architecture. "
			+ UPLOAD_AGAIN;
	
	public static final String THREAD_DUMP_UPLOADED = "You have uploaded <b>Thread dump</b> instead of GC Log. Please upload GC Log.";

	public static final String GC_PARSING_FAILED_COMPRESSED_FORMAT = "GC Log format not recognized. Failed to read the compressed file format you have sent. We only support "
			+ ".zip, .gz, .xz, .lzma, .tgz, .z, .lz4, .sz, .deflate," + " compressed file formats.";

	public static final String GC_UNSUPPORTED_FORMAT = "It looks like you have uploaded .hprof files. They don't contain GC Logs";
	public static final String UNABLE_RECOGNIZE_EVEN_ONE_LINE = "Unable to parse any line in the log file. Please check format of the GC log file.";

	public static String sessionExpiredMsg(HttpServletRequest request) {
		if (request == null) {
			return SESSION_EXPIRED;
		}
		App app = App.getApp(request);
		// The app-specific sign-in link is chosen only when the filter says user data is needed,
		// and a null app then returns the plain text. Apps other than GC_EASY and FAST_THREAD fall
		// through to the academy check and then the YCPE check, so an academy page wins over YCPE.
		if (RememberSessionFilter.isUserDataNeeded(request)) {
			if (app == null) {
				return SESSION_EXPIRED;
			}
			switch (app) {
			case GC_EASY:
				return SESSION_EXPIRED_SIGN_IN;
			case FAST_THREAD:
				return SESSION_EXPIRED + FT_SIGN_IN;
			default:
				break;
			}
		}
		if (AppOffering.isAcademyAppPages(request)) {
			return SESSION_EXPIRED + AC_SIGN_IN;
		}
		if (AppOffering.isYCPE()) {
			return SESSION_EXPIRED + YCC_SIGN_IN;
		}
		return SESSION_EXPIRED;
	}

	
	public static final String FAILED_TO_UPLOAD_YOUR_GC_FILE = FAILED_TO_UPLOAD_YOUR_FILE + BusinessOppurtunity.RECOMMEND_ENTERPRISE;
	
	public static final String FT_MARKETING_TEXT = "purchase <a href=\"ft-pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads";
	
	public static final String RECOMMEND_FT_ENTERPRISE = "We recommend you to " + FT_MARKETING_TEXT;
	
	public static final String THREAD_PARSING_FAILED = "Thread Dump format not recognized. Please check whether you have uploaded correct file. Here are the <a href='https://docs.example/thread-dump-capture-options/' target='_blank'>options to capture Thread dump</a> in correct format.";

	public static final String UNABLE_TO_READ = "Unable to read the file, check whether contents in the file are valid";

	public static final String THREAD_PARSING_FAILED_COMPRESSED_FORMAT = "Thread Dump format not recognized. Failed to read the compressed file format you have sent. We only support "
			+ ".zip, .gz, .xz, .lzma, .tgz, .z, .lz4, .sz, .deflate," + " compressed file formats.";

	public static final String FT_UNSUPPORTED_FORMAT = "It looks like you have uploaded .hprof files. They don't contain Thread dumps";

	public static final String FAILED_TO_UPLOAD_YOUR_FT_FILE = FAILED_TO_UPLOAD_YOUR_FILE + RECOMMEND_FT_ENTERPRISE;

	public static final String ERROR_1001 = "Thread Dumps are not uploaded";

	//HeapHero customization variables
	
	public static final String HH_MARKETING_TEXT = "purchase <a href=\"heap-pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads";
	
	public static final String RECOMMEND_HH_ENTERPRISE = "We recommend you to " + HH_MARKETING_TEXT;
	
	/**
	 * Chosen once when the class is initialised, from the offering flags at that moment; later
	 * changes to those flags do not alter this text.
	 */
	public static final String INCREASE_XMX = !AppOffering.isEnterprise() && !AppOffering.isEnterpriseHosted() ? //
			"Heap Dump is too large to process, download <a href=\"heap-trial-registration.jsp\" target=\"_blank\" "
					+ "style=\"color:#FB4D2A;text-decoration:underline;\"><u>Enterprise Edition</u></a> and run tool locally."
			: "Heap Dump is too large to process, please increase -Xmx value in launch-heaphero.sh (or launch-heaphero.bat) file.";
	
	public static final String FILE_CORRUPTED = "Heap Dump file is corrupted. Please make sure to upload files in correct format.";
	
	public static final String IBM_NOT_SUPPORTED = "It looks like you have uploaded IBM heap dumps. We don't support IBM heap dumps yet! Sorry for the inconvenience.";
	
	public static final String HH_ONLY_BIN_SUPPORTED = "We support only binary format heap dumps. Text format heap dumps are NOT supported. Sorry for the inconvenience.";
	
	
	public static final String HEAP_PARSING_FAILED = "Heap Dump format not recognized. Please check whether you have uploaded correct file. Here are the <a href='https://docs.example/thread-dump-capture-options/' target='_blank'>options to capture heap dump</a> in correct format.";
	
	public static final String FAILED_TO_UPLOAD_YOUR_HD_FILE = FAILED_TO_UPLOAD_YOUR_FILE + RECOMMEND_HH_ENTERPRISE;
	
	public static final String EXCEPTION_MSG = "Exception: ";

	public static void clearSessionError(HttpServletRequest request) {
		// getSession(true) creates a session if none exists, and setting the attribute to null
		// removes it, as the servlet API defines.
		HttpSession session = request.getSession(Boolean.TRUE);
		session.setAttribute("error", null);
	}

	public static void setErrorMsgInSession(String errorMessage, HttpServletRequest request) {
		HttpSession session = request.getSession(Boolean.TRUE);
		session.setAttribute("error", errorMessage);
	}

	public static void setErrorMsgInRequest(String errorMessage, HttpServletRequest request) {
		// Lives only for the current request, and getErrorData checks it before the session value,
		// so it wins on a forwarded page.
		request.setAttribute("error", errorMessage);
	}

	public static void redirectErrorPage(String errorMessage, HttpServletRequest request, HttpServletResponse response, App app) throws IOException, ServletException {
		s_logger.error(errorMessage);
		// The message goes into the session rather than the request because the redirect starts a
		// new request that would lose request attributes.
		if (app == null) {
			app = App.NO_APP;
		}
		UserErrorUtil.setErrorMsgInSession(errorMessage, request);
		response.sendRedirect(app.errorPage());
	}

	public static void routeToErrorPage(String errorMessage, HttpServletRequest request, HttpServletResponse response, App app) throws IOException, ServletException {
		s_logger.error(errorMessage);
		UserErrorUtil.setErrorMsgInSession(errorMessage, request);
		// Unlike the other overloads, this one does not default a null app, and it writes the
		// error page path as the response body instead of sending a redirect.
		response.getWriter().write(app.errorPage());
	}
	
	public static void routeToErrorPage(String errorMessage, ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, App app)
			throws IOException, ServletException {
		if (app == null) {
			app = App.NO_APP;
		}
		s_logger.error(errorMessage);

		UserErrorUtil.setErrorMsgInSession(errorMessage, request);
		// Forwarding happens on the server within the same request, so it fails if the response
		// has already been committed.
		request.getRequestDispatcher(app.errorPage()).forward(request, response);
	}

	public static void routeToTestFriendlyErrorPage(String errorMessage, HttpServletRequest request, HttpServletResponse response, App app)
			throws IOException, ServletException {
		if (app == null) {
			app = App.NO_APP;
		}
		s_logger.error(errorMessage);

		UserErrorUtil.setErrorMsgInSession(errorMessage, request);

		// When TContext reports a test run, only the session message is set and nothing is
		// forwarded.
		if (!TContext.isTest()) {
			//Support Forwarding URL pattern
			request.getRequestDispatcher(App.fwdFriendlyURL(app.errorPage())).forward(request, response);
		}

	}
	
	public static void clearBrowserCache(HttpServletResponse response) {
		// Disable browser caching of the response
		try {
			// These headers take effect only if set before the response is committed; an Expires
			// date of 0 is the epoch, so the page counts as already expired.
			response.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate, post-check=0, pre-check=0");
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", 0);
		} catch (Exception e) {
			s_logger.error("Failed to clear browser cache: " + e);
		}
	}
	
	public static String getErrorData(HttpServletRequest request, Throwable exception) {
		String errorMsg = null;
		try {
			// Sources are tried in a fixed order and the first non-null one wins: a mapped
			// statusCode parameter, the request attribute, the error parameter, the session
			// attribute, then the exception message. request.getSession() here creates a session
			// if there is none.
			errorMsg = request.getParameter(STATUS_CODE) != null ? HttpResponseErrorStatusCode.getErrorMessage(request.getParameter(STATUS_CODE)) : null;
			if (errorMsg == null) {
				errorMsg = (String) request.getAttribute("error");
				if (errorMsg == null) {
					errorMsg = request.getParameter("error");
					if (errorMsg == null) {
						errorMsg = (String) request.getSession().getAttribute("error");
						if (errorMsg == null && exception != null) {
							// A message that loads as a class name, such as
							// "java.lang.NullPointerException", is not shown; any other message,
							// for example "Exception: disk full", is passed through
							// extractMessageAlone.
							if (!isThrowable(exception.getMessage())) {
								errorMsg = exception.getMessage();
							}
							errorMsg = extractMessageAlone(errorMsg);
						}
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to retrieve error message: " + ExceptionUtil.getDetails(e));
		} finally {
			// Reject error messages that fail the input security check
			if (SecurityUtil.isTightSecure(request) && !SecurityUtil.isSecureInput(errorMsg)) {
				// Thrown from finally, this replaces the normal return and any value found;
				// getErrorMessage and getErrorTitle catch it and fall back to their defaults.
				throw new IllegalArgumentException();
			}
		}
		return errorMsg;
	}

	public static String getErrorMessage(HttpServletRequest request, Throwable exception) {
		try {
			String errorData = getErrorData(request, exception);
			if (StringUtil.isValid(errorData)) {
				// The whole string is base64-decoded first when it looks encoded, and then each
				// part may be encoded again on its own.
				if (CodecUtil.isBase64(errorData)) {
					errorData = CodecUtil.base64Decode(errorData);
				}
				String[] tokens = errorData.split("_@_");
				String message;
				// Text after the first "_@_" is the message and any later parts are dropped, so
				// "Upload failed_@_File too big" gives "File too big". split removes trailing
				// empty parts, so "Title_@_" has one token and the whole string is returned.
				if (tokens.length > 1) {
					message = CodecUtil.isBase64(tokens[1]) ? CodecUtil.base64Decode(tokens[1]) : tokens[1];
				} else {
					message = CodecUtil.isBase64(errorData) ? CodecUtil.base64Decode(errorData) : errorData;
				}
				// Reject decoded error messages that fail the input security check
				if (SecurityUtil.isTightSecure(request) && !SecurityUtil.isSecureInput(message)) {
					// This throw is caught just below, so an insecure message yields GENERIC_ERROR
					// rather than an exception to the caller.
					throw new IllegalArgumentException();
				}
				return message;
			}
		} catch (Exception e) {
			s_logger.error("Failed to retrieve error message: " + ExceptionUtil.getDetails(e));
		}
		return GENERIC_ERROR;
	}
	
	// data is formatted as title_@_message, each part optionally base64 encoded
	public static String getErrorTitle(HttpServletRequest request, Throwable exception) {
		try {
			String errorData = getErrorData(request, exception);
			if (StringUtil.isValid(errorData)) {
				if (CodecUtil.isBase64(errorData)) {
					errorData = CodecUtil.base64Decode(errorData);
				}
				String[] tokens = errorData.split("_@_");
				// Only data with a "_@_" separator has a title; plain messages, failures and
				// invalid data all give "Error".
				if (tokens.length > 1) {
					return CodecUtil.isBase64(tokens[0]) ? CodecUtil.base64Decode(tokens[0]) : tokens[0];
				} 
			}
		} catch (Exception e) {
			s_logger.error("Failed to retrieve error message: " + ExceptionUtil.getDetails(e));
		}
		return "Error";
	}

	public static boolean isThrowable(String message) {
		try {
			// Returns true for any loadable class name, not only throwables, and a null message
			// makes Class.forName throw, which gives false. A class that is found is also
			// initialised by this call.
			Class.forName(message);
		} catch (Exception e) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * Equals 11, the length of the marker passed to ParserUtil.plough below.
	 */
	public static final int EXCEPTION_MSG_LEN = "Exception: ".length();
	public static final String GENERIC_SIGN_IN_ERROR_MSG = "Sorry, it looks like your session has expired. Please sign in again.";
	public static String extractMessageAlone(String message) {
		try {
			String messageOnly = ParserUtil.plough(message, "Exception: ", EXCEPTION_MSG_LEN);
			// When plough yields nothing valid or throws, the input comes back unchanged,
			// including null.
			if (!StringUtil.isValid(messageOnly)) {
				return message;
			}
			return messageOnly;
		} catch (Exception e) {
			// No action required
		}
		return message;
	}
	
	public static String getSessionExpMessage(App product, HttpServletRequest request) {
		try {
			if (product == null) {
				// With no product given, the App stored under the session's "application" key is
				// used, and a session is created if needed. A value of another type throws and is
				// caught, which gives the generic text.
				product = (App) request.getSession(Boolean.TRUE).getAttribute("application");
				if (product == null) {
					return GENERIC_SIGN_IN_ERROR_MSG;
				}
			}
			// Only GC_EASY and FAST_THREAD get a sign-in link; every other App gets the plain
			// generic text.
			switch (product) {
			case GC_EASY:
				return "Sorry, it looks like your session has expired. Please <a href=\"gc-signin-modal.jsp\" data-toggle=\"modal\" class=\"hover-details\" data-target=\"#signin_modal\"><u>sign in</u></a> again.";
			case FAST_THREAD:
				return "Sorry, it looks like your session has expired. Please <a href=\"ft-signin-modal.jsp\" class=\"hover-details\" data-toggle=\"modal\" data-target=\"#signin_modal\"><u>sign in</u></a> again.";
			default:
				return GENERIC_SIGN_IN_ERROR_MSG;
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute getSessionExpMessage(): " + ExceptionUtil.getDetails(e));
		}
		return GENERIC_SIGN_IN_ERROR_MSG;
	}
}
