package com.renvalor.common.servlet;

import com.renvalor.entity.User;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The personnel details servlet; so far only its session lookup is used.
 */
@SuppressWarnings("serial")
public class UpdatePersonnelDetailsServlet extends HttpServlet {

	/**
	 * @return the signed-in user of the request's session, or null when there is no session or no
	 *         user in it. No session is created.
	 */
	public static User getUserFromSession(HttpServletRequest request) {
		HttpSession session = request.getSession(Boolean.FALSE);
		if (session == null) {
			return null;
		}
		return (User) session.getAttribute("user");
	}
}
