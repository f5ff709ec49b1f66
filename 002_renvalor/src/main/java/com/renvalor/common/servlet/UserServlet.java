/*
 * Returns the signed-in user's profile as JSON for both GET and POST, since both handlers delegate
 * to doProcess. The user is read from the session, selected fields are copied into a new User, and
 * that User is wrapped in a Response envelope. Every path through doProcess writes that envelope,
 * with status true or false.
 */
package com.renvalor.common.servlet;

import com.google.gson.Gson;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(UserServlet.class);

	public static final String USER_NOT_FOUND = "Sorry! User not found.";

	/**
	 * Exceptions are logged and not rethrown, so the container sees a normal return.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to get user details: " + ExceptionUtil.getDetails(e));
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to get user details: " + ExceptionUtil.getDetails(e));
		}
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		Response res = new Response();
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		Gson gson = new Gson();
		try {
			// A null result means the session holds no user.
			User userData = UpdatePersonnelDetailsServlet.getUserFromSession(request);
			if (userData == null) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(USER_NOT_FOUND);
				// This return still runs the finally block, so the client receives status false
				// with USER_NOT_FOUND.
				return;
			}
			// Only the fields copied below reach the client; any other User field keeps its
			// default in the output.
			User user = new User();
			user.setEmail(userData.getEmail());
			user.setUserId(userData.getUserId());
			user.setName(userData.getName());
			user.setDefaultOrgId(userData.getDefaultOrgId());
			user.setStripeCustomerId(userData.getStripeCustomerId());
			user.setFtStripeSubscriptionId(userData.getFtStripeSubscriptionId());
			user.setStripeSubscriptionId(userData.getStripeSubscriptionId());
			user.setIsVerified(userData.isVerified());
			user.setUserType(userData.getUserType());
			user.setFtUserType(userData.getFtUserType());
			user.setPhoneNum(userData.getPhoneNum());
			res.setStatus(Boolean.TRUE);
			// The results field holds a JSON string, so the user is encoded twice: once here and
			// again inside the envelope.
			res.setResults(gson.toJson(user));
		} catch (Exception e) {
			s_logger.error("Failed to show user id: " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(SignupServletInternal.GENERIC_ERROR);
			return;
		} finally {
			// Runs after either return and after success, so each request prints exactly one
			// envelope.
			out.print(gson.toJson(res));
			out.flush();
		}
	}

}
