/*
 * Handles team requests from a signed-in session user and always answers with a JSON Response
 * object, whether the request succeeds or fails. The GET and POST handlers both go through
 * doProcess. doProcess reads the "type" parameter and passes the user, the shared Response and the
 * request to either createTeam or switchCalenderDashboard. Each handler fills in the status and
 * message on that Response, and the finally block writes it out as JSON. Team organisations are
 * named "<email domain with dots as dashes>--<team name>".
 */
package com.renvalor.yccloud.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.OrgDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCCloudTeamServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(YCCloudTeamServlet.class);
	
	public static final String CREATE_TEAM = "create-team";
	public static final String CREATE_TEAM_FAILED_MSG = "Failed to create Team";
	public static final String DUPLICATE_TEAM_NAME_FAILED_MSG = "Team name is already taken!";
	
	public static final String SWITCH_CALENDER_DASHBOARD = "switchCalenderDashboard";
	public static final String FAILED_DASHBOARD_MSG = "Failed to switch dashboard.";
	public static final String FAILED_TEAM_NAME = "Please enter team name.";

	/**
	 * Marker for a user's default organisation: if the user's only organisation contains it,
	 * createTeam renames that organisation instead of creating a new one.
	 */
	public static final String DASH_DASH_MAIN = "--main";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// doProcess already catches its own failures, so this catch only sees errors thrown before
		// its try block, such as from getWriter; nothing is written to the response in that case.
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to get team: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to get team: " + ExceptionUtil.getDetails(e));
		}
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		Response res = new Response();
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
		try {
			HttpSession session = request.getSession();
			User loggedInUser = (User) session.getAttribute("user");
			// The return still runs the finally block, so an anonymous caller gets a JSON body
			// with status false.
			if (loggedInUser == null) {
				res.setStatus(false);
				res.setMessage("Sorry! Failed to send request.");
				return;
			}
			String type = request.getParameter("type");
			// A missing "type" makes the switch on a null String throw NullPointerException, which
			// the catch below turns into status false with an empty message.
			switch (type) {
			case CREATE_TEAM:
				createTeam(loggedInUser, res, request);
				break;
			case SWITCH_CALENDER_DASHBOARD:
				switchCalenderDashboard(loggedInUser, res, request);
				break;
			// An unknown type leaves the Response at its defaults and writes it out unchanged.
			default:
				break;
			}
		} catch (Exception e) {
			s_logger.error("Failed to get team: " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage("");
		} finally {
			out.print(gson.toJson(res));
			out.flush();
		}
	}

	public static void createTeam(User loggedInUser, Response res, HttpServletRequest request) {
		try {
			String teamName = request.getParameter("name");
			if (!StringUtil.isValid(teamName)) {
				res.setStatus(false);
				res.setMessage(FAILED_TEAM_NAME);
				return;
			}
			/**
			 * Get Logged In User Email Domain name
			 */
			String emailDomain = loggedInUser.getEmail().substring(loggedInUser.getEmail().indexOf("@") + 1).replace(".",
					"-");
			String orgnizationName = emailDomain.toLowerCase() + "-" + "-" + teamName;
			// Any existing organisation with this exact name rejects the request before anything
			// is written.
			List<Org> orgNameList = new UserOrgDAO().selectAllJoinedDataByOrgName(orgnizationName);
			if (!orgNameList.isEmpty()) {
				res.setStatus(false);
				res.setMessage(DUPLICATE_TEAM_NAME_FAILED_MSG);
				return;
			}
			List<Org> orgData = new UserOrgDAO().selectAllJoinedDataByUserId(loggedInUser.getUserId());
			String orgName = orgData.isEmpty() ? null : orgData.get(0).getOrgName();
			// The size check runs before contains, so orgName is never null when it is
			// dereferenced; for example, "b-co--main" becomes "b-co--Ops" under the same org id.
			if (orgData.size() == 1 && orgName.contains(DASH_DASH_MAIN)) {
				String domainName = orgName.substring(0, orgName.indexOf("--"));
				String updatedTeamName = domainName.toLowerCase() + "-" + "-" + teamName;
				new OrgDAO().updateOrgNameByOrgId(updatedTeamName,orgData.get(0).getOrgId());
			} else {
				// Users with no organisations, or with several, or whose only one is not a
				// "--main" organisation, get a new team created.
				YCCloudAccountVerificationServlet.createTeam(loggedInUser, teamName);
			}
			res.setStatus(true);
		} catch (Exception e) {
			s_logger.error("Failed to create team: " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage(CREATE_TEAM_FAILED_MSG);
		}
	}

	public static void switchCalenderDashboard(User loggedInUser, Response res, HttpServletRequest request) {
		try {
			String orgId = request.getParameter("orgId");
			// A non-numeric orgId passes this check but makes Integer.parseInt throw; the catch
			// then reports FAILED_DASHBOARD_MSG.
			if (!StringUtil.isValid(orgId)) {
				res.setStatus(false);
				res.setMessage(FAILED_DASHBOARD_MSG);
				return;
			}
			// Looking up by both user id and org id ensures the user belongs to the org before
			// anything is updated.
			Org dbOrgData = new UserOrgDAO().selectJoinedDataByUserIdOrgId(loggedInUser.getUserId(),
					Integer.parseInt(orgId));
			if (dbOrgData == null) {
				res.setStatus(false);
				res.setMessage(FAILED_DASHBOARD_MSG);
				return;
			}
			new UserDAO().updateLastVisitedOrgByUserId(Integer.parseInt(orgId), loggedInUser.getUserId());
			// The previous org's apiKey and org attributes are cleared so they cannot outlive the
			// switch before the new org is stored.
			request.getSession().removeAttribute("apiKey");
			request.getSession().removeAttribute("org");
			CloudUtil.setOrgInSession(dbOrgData, request);
			res.setStatus(true);
		} catch (Exception e) {
			s_logger.error("Failed to update team name in calendar dashboard: " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage(FAILED_DASHBOARD_MSG);
		}

	}
}
