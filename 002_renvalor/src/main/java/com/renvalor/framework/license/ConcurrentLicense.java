package com.renvalor.framework.license;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Admits sessions up to the concurrent limit of the licence (UserLicenseLimit).
 */
public class ConcurrentLicense {

	private static final Set<String> s_sessions = ConcurrentHashMap.newKeySet();

	private ConcurrentLicense() {
	}

	/**
	 * @return true when the request's session is admitted: admitted before, or admitted now as the
	 *         limit is not reached; false without a session.
	 */
	public static synchronized boolean isSessionWithInLimit(HttpServletRequest request) {
		HttpSession session = request.getSession(Boolean.FALSE);
		if (session == null) {
			return Boolean.FALSE;
		}
		if (s_sessions.contains(session.getId())) {
			return Boolean.TRUE;
		}
		if (s_sessions.size() >= UserLicenseLimit.getConcurrentLimit()) {
			return Boolean.FALSE;
		}
		s_sessions.add(session.getId());
		return Boolean.TRUE;
	}
}
