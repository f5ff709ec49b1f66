package com.renvalor.util;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Input checks and output escaping.
 */
public class SecurityUtil {

	/**
	 * System property that turns on the tight-security mode (apiKey from the header only, uploads
	 * and inputs checked).
	 */
	public static final String TIGHT_SECURE = "tightSecure";

	public static final String CSRF_TOKEN = "yc-csrf-token";

	private static final Pattern UNSAFE = Pattern.compile("[<>]|javascript:|vbscript:|on\\w+\\s*=",
			Pattern.CASE_INSENSITIVE);

	private SecurityUtil() {
	}

	public static boolean isTightSecure(HttpServletRequest request) {
		return Boolean.parseBoolean(System.getProperty(TIGHT_SECURE));
	}

	/**
	 * @return false when the input holds markup or script (angle brackets, script URLs, event
	 *         handlers); null and blank are safe.
	 */
	public static boolean isSecureInput(String input) {
		return input == null || !UNSAFE.matcher(input).find();
	}

	/**
	 * @return true when the token is the one this session was given: the request's yc-csrf-token
	 *         attribute (set on child requests) or else the session id.
	 */
	public static boolean isCSRFRequest(HttpServletRequest request, String token) {
		if (!StringUtil.isValid(token)) {
			return Boolean.FALSE;
		}
		Object expected = request.getAttribute(CSRF_TOKEN);
		if (expected == null) {
			HttpSession session = request.getSession(false);
			expected = session != null ? session.getId() : null;
		}
		return token.equals(expected);
	}

	public static String forHtmlContent(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': builder.append("&amp;"); break;
			case '<': builder.append("&lt;"); break;
			case '>': builder.append("&gt;"); break;
			case '"': builder.append("&#34;"); break;
			case '\'': builder.append("&#39;"); break;
			default: builder.append(c);
			}
		}
		return builder.toString();
	}

	public static String forJavaScript(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': builder.append("\\\\"); break;
			case '\'': builder.append("\\'"); break;
			case '"': builder.append("\\\""); break;
			case '\n': builder.append("\\n"); break;
			case '\r': builder.append("\\r"); break;
			case '<': builder.append("\\x3C"); break;
			case '>': builder.append("\\x3E"); break;
			default: builder.append(c);
			}
		}
		return builder.toString();
	}
}
