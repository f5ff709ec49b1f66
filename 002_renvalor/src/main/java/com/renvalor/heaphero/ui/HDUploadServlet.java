package com.renvalor.heaphero.ui;

import javax.servlet.http.HttpSession;

/**
 * The session keys of the heap dump web flow.
 */
public class HDUploadServlet {

	/** Drops the uploaded files and the heap report kept in the session. */
	public static void clearSession(HttpSession session) {
		session.removeAttribute("filePaths");
		session.removeAttribute("fileNames");
		session.removeAttribute("hdJsonResponse");
		session.removeAttribute("hdMetaData");
	}
}
