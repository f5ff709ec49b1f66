package com.renvalor.yccloud.servlet;

import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The cloud account verification servlet; so far only the sign-in that follows a verification.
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
		}
	}
}
