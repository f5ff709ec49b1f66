package com.renvalor.servlet;

import com.renvalor.dao.GCThresholdDAO;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.entity.GCThreshold;
import com.renvalor.entity.Org;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.util.App;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the sign-up and sign-in servlets: GET and POST both run doProcess; shared input checks,
 * login and cookie helpers.
 */
public abstract class SignupServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(SignupServlet.class);

	public static final String GENERIC_ERROR = "Sorry! Something went wrong. Please try again later.";
	public static final String USER = "user";

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	private static final List<String> PERSONAL_EMAIL_DOMAINS = Arrays.asList("gmail.com", "googlemail.com",
			"yahoo.com", "hotmail.com", "outlook.com", "live.com", "msn.com", "aol.com", "icloud.com", "me.com",
			"mail.com", "gmx.com", "yandex.com", "protonmail.com", "qq.com", "163.com", "126.com");

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public abstract void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException;

	/**
	 * Fills res with the (translated) reason and answers false when the e-mail is missing or
	 * malformed or the password is missing.
	 */
	public boolean isSignInInputValid(String email, String password, App app, ContentProvider cp, Response res) {
		String message = null;
		if (!StringUtil.isValid(email)) {
			message = "Please enter your email address";
		} else if (!validateEmail(email)) {
			message = "Please enter a valid email address";
		} else if (!StringUtil.isValid(password)) {
			message = "Please enter your password";
		}
		if (message == null) {
			return Boolean.TRUE;
		}
		res.setMessage(cp.getContent(message));
		res.setStatus(Boolean.FALSE);
		return Boolean.FALSE;
	}

	/**
	 * Signs the user in: the user (with its GC thresholds) goes into the session; on a dashboard
	 * instance the user's last visited (else default) org too.
	 */
	public void loginInit(User user, HttpServletRequest request) {
		HttpSession session = request.getSession(Boolean.TRUE);
		GCThreshold threshold = lookupThreshold(user.getUserId());
		if (threshold != null) {
			user.setGcThreshold(threshold);
		}
		session.setAttribute(USER, user);
		if (CloudUtil.isDashboardInstance()) {
			try {
				int orgId = user.getLastVisitedOrgId() > 0 ? user.getLastVisitedOrgId() : user.getDefaultOrgId();
				Org org = new UserOrgDAO().selectJoinedDataByUserIdOrgId(user.getUserId(), orgId);
				if (org != null) {
					CloudUtil.setOrgInSession(org, request);
				}
			} catch (Exception e) {
				s_logger.error("Failed to set the org of user " + user.getUserId() + " - " + ExceptionUtil.getDetails(e));
			}
		}
	}

	/**
	 * @return the user's GC thresholds, or null when none are stored or they cannot be read.
	 */
	public static GCThreshold lookupThreshold(int userId) {
		try {
			return new GCThresholdDAO().selectByUserId(userId);
		} catch (Exception e) {
			s_logger.error("Failed to look up the threshold of user " + userId + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static boolean validateEmail(String email) {
		return StringUtil.isValid(email) && EMAIL.matcher(email.trim()).matches();
	}

	/**
	 * @return false for the addresses of public mail providers.
	 */
	public static boolean isCorporateEmailId(String email) {
		if (!validateEmail(email)) {
			return Boolean.FALSE;
		}
		String domain = email.trim().substring(email.trim().lastIndexOf('@') + 1).toLowerCase();
		return !PERSONAL_EMAIL_DOMAINS.contains(domain);
	}

	/**
	 * Adds an HttpOnly cookie on the whole site; a max age of 0 removes it.
	 */
	public static void addCookie(HttpServletResponse response, String name, String value, int maxAge) {
		Cookie cookie = new Cookie(name, value);
		cookie.setMaxAge(maxAge);
		cookie.setPath("/");
		cookie.setHttpOnly(Boolean.TRUE);
		response.addCookie(cookie);
	}

	public static String getCookieValue(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			if (name.equals(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}
}
