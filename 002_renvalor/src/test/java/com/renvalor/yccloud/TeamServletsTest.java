package com.renvalor.yccloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.dao.OrgDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.CloudUtil;
import com.renvalor.yccloud.servlet.YCCloudTeamServlet;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.servlet.http.HttpServlet;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Teams: a signed-in user creates a team and switches the dashboard to it.
 */
class TeamServletsTest {

	static final String DOMAIN = "team-test.example";
	static final String OWNER = "owner@" + DOMAIN;

	private User owner;
	private MockHttpSession session;

	@BeforeEach
	void signUp() throws Exception {
		try (Connection cxn = JDBCConnector.getConnection()) {
			for (String sql : new String[] { "DELETE FROM user_org WHERE user_id IN (SELECT user_id FROM user WHERE email LIKE ?)",
					"DELETE FROM user WHERE email LIKE ?", "DELETE FROM org WHERE org_name LIKE ?" }) {
				try (PreparedStatement statement = cxn.prepareStatement(sql)) {
					statement.setString(1, sql.contains("org_name") ? "team-test%" : "%@" + DOMAIN);
					statement.execute();
				}
			}
		}
		owner = new User();
		owner.setEmail(OWNER);
		owner.setName("Owner");
		new UserDAO().insert(owner);
		int orgId = new OrgDAO().insert("team-test-1", 10, 100);
		new UserOrgDAO().insert(owner.getUserId(), orgId, Boolean.TRUE, "n/a");
		session = new MockHttpSession();
		session.setAttribute("user", owner);
	}

	static JSONObject call(HttpServlet servlet, MockHttpSession session, String... parameters) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-team");
		request.setSession(session);
		for (int i = 0; i < parameters.length; i += 2) {
			request.setParameter(parameters[i], parameters[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return new JSONObject(response.getContentAsString());
	}

	@Test
	void createTeamAndSwitchToIt() throws Exception {
		assertTrue(call(new YCCloudTeamServlet(), session, "type", "create-team", "name", "alpha").getBoolean("status"));
		Org team = new UserOrgDAO().selectAllJoinedDataByOrgName("team-test-example--alpha").get(0);
		assertEquals(owner.getUserId(), team.getUserOrg().getUserId());
		assertTrue(team.getUserOrg().isYCAdmin());

		JSONObject duplicate = call(new YCCloudTeamServlet(), session, "type", "create-team", "name", "alpha");
		assertFalse(duplicate.getBoolean("status"));
		assertEquals(YCCloudTeamServlet.DUPLICATE_TEAM_NAME_FAILED_MSG, duplicate.getString("message"));

		assertTrue(call(new YCCloudTeamServlet(), session, "type", "switchCalenderDashboard", "orgId", String.valueOf(team.getOrgId()))
				.getBoolean("status"));
		MockHttpServletRequest next = new MockHttpServletRequest();
		next.setSession(session);
		assertNotNull(CloudUtil.getOrg(next));
		assertEquals(team.getOrgId(), CloudUtil.getOrg(next).getOrgId());
		assertEquals(team.getOrgId(), new UserDAO().select(owner.getUserId()).getLastVisitedOrgId());
	}
}
