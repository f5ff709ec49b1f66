package com.renvalor.yccloud.servlet;

import com.renvalor.dao.OrgDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The cloud account verification servlet; so far only the sign-in that follows a verification and
 * the team (org) a verified user creates.
 */
@SuppressWarnings("serial")
public class YCCloudAccountVerificationServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(YCCloudAccountVerificationServlet.class);

	/**
	 * Signs the verified user in: the user goes into the session and, when the user belongs to the
	 * org, the org too, which becomes the user's last visited org.
	 */
	public static void postVerification(User user, int orgId, HttpServletRequest request) {
		try {
			Org org = orgId > 0 ? new UserOrgDAO().selectJoinedDataByUserIdOrgId(user.getUserId(), orgId) : null;
			if (org != null) {
				new UserDAO().updateLastVisitedOrgByUserId(orgId, user.getUserId());
				user.setLastVisitedOrgId(orgId);
				CloudUtil.setOrgInSession(org, request);
			}
			request.getSession(Boolean.TRUE).setAttribute("user", user);
		} catch (Exception e) {
			s_logger.error("Failed to sign in user " + user.getUserId() + " - " + ExceptionUtil.getDetails(e));
			throw new RuntimeException("Failed to sign in user " + user.getUserId(), e);
		}
	}

	/**
	 * Creates the team "<e-mail domain, dots as dashes>--<teamName>" as a new org with the limits and
	 * thresholds a new account's org gets, and makes the user its admin.
	 *
	 * @return the new org's id
	 */
	public static int createTeam(User user, String teamName) {
		String emailDomain = user.getEmail().substring(user.getEmail().indexOf("@") + 1).replace(".", "-");
		int orgId = new OrgDAO().insert(emailDomain.toLowerCase() + "--" + teamName, 10, 100);
		new UserOrgDAO().insert(user.getUserId(), orgId, Boolean.TRUE, "n/a");
		new YCThresholdDAO().insert(orgId, null, "9.0", "90.0", "90.0", "90.0", "90.0", false);
		return orgId;
	}
}
