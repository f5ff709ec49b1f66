package com.renvalor.diamondgc.ui;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class MyGCReportServlet {

	public static final String FILE_PATHS = "filePaths";

	/**
	 * True when the session holds freshly uploaded files ("filePaths") to analyse, rather than a
	 * report to show again.
	 */
	public static boolean isRawUpload(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session == null) {
			return Boolean.FALSE;
		}
		List<?> filePaths = (List<?>) session.getAttribute(FILE_PATHS);
		return filePaths != null && !filePaths.isEmpty();
	}
}
