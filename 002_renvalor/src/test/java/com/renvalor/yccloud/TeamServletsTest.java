/*
 * Drives the team servlets through Spring mock requests against the real database, with a
 * GreenMail SMTP server catching the invitation mail. signUp runs before each test: it deletes
 * what earlier runs left for the test domain, inserts the owner with an admin membership in a
 * first org, points mail at GreenMail and signs the owner into a fresh session. call posts
 * name/value pairs to a servlet and parses its JSON reply. Each test then checks the outcome
 * through the DAOs as well as in that reply. Created teams are looked up as team-test-example--
 * followed by the requested name.
 */
package com.renvalor.yccloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.renvalor.dao.OrgDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.entity.UserOrg;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.util.CloudUtil;
import com.renvalor.yccloud.servlet.YCCloudAddTeamMemberServlet;
import com.renvalor.yccloud.servlet.YCCloudTeamServlet;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServlet;

import org.json.JSONArray;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Teams: a signed-in user creates a team, switches the dashboard to it, and invites, updates and
 * removes a member (the invitation e-mail reaches the SMTP server).
 */
class TeamServletsTest {

	/**
	 * One server serves the whole class on a free port. signUp reads the port at run time, and the
	 * invite test expects its mail at index 0 of the received messages.
	 */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	/**
	 * Every user the tests create has an address in this domain, which is how signUp's LIKE
	 * pattern finds and removes all of them.
	 */
	static final String DOMAIN = "team-test.example";
	static final String OWNER = "owner@" + DOMAIN;

	private User owner;
	private MockHttpSession session;

	@BeforeEach
	void signUp() throws Exception {
		// Membership rows are deleted first: their subquery looks users up by e-mail, so once the
		// users are gone it would no longer find those memberships.
		try (Connection cxn = JDBCConnector.getConnection()) {
			for (String sql : new String[] { "DELETE FROM user_org WHERE user_id IN (SELECT user_id FROM user WHERE email LIKE ?)",
					"DELETE FROM user WHERE email LIKE ?", "DELETE FROM org WHERE org_name LIKE ?" }) {
				try (PreparedStatement statement = cxn.prepareStatement(sql)) {
					// The org statement is the one containing org_name. Its pattern, team-test%,
					// covers team-test-1 and every team-test-example-- team name.
					statement.setString(1, sql.contains("org_name") ? "team-test%" : "%@" + DOMAIN);
					statement.execute();
				}
			}
		}
		owner = new User();
		owner.setEmail(OWNER);
		owner.setName("Owner");
		// insert is expected to fill in the owner's user id, which the membership row below and
		// the later assertions read.
		new UserDAO().insert(owner);
		int orgId = new OrgDAO().insert("team-test-1", 10, 100);
		new UserOrgDAO().insert(owner.getUserId(), orgId, Boolean.TRUE, "n/a");
		// The mail settings are system properties that point at the GreenMail port, and they are
		// set before any servlet sends an invitation.
		System.setProperty(EmailConfig.SMTP_HOST, "127.0.0.1");
		System.setProperty(EmailConfig.SMTP_PORT, String.valueOf(smtp.getSmtp().getPort()));
		session = new MockHttpSession();
		session.setAttribute("user", owner);
	}

	/**
	 * Parameters alternate name and value: ("type","create-team","name","alpha") gives
	 * type=create-team and name=alpha, and an odd count throws at the last name.
	 * HttpServlet.service dispatches the POST to doPost, and the reply body must be JSON or the
	 * JSONObject constructor throws.
	 */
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
		// The joined row's UserOrg is the creator's membership, which must be an admin one.
		Org team = new UserOrgDAO().selectAllJoinedDataByOrgName("team-test-example--alpha").get(0);
		assertEquals(owner.getUserId(), team.getUserOrg().getUserId());
		assertTrue(team.getUserOrg().isYCAdmin());

		JSONObject duplicate = call(new YCCloudTeamServlet(), session, "type", "create-team", "name", "alpha");
		assertFalse(duplicate.getBoolean("status"));
		assertEquals(YCCloudTeamServlet.DUPLICATE_TEAM_NAME_FAILED_MSG, duplicate.getString("message"));

		// The switch is checked twice: CloudUtil.getOrg returns the team on a new request sharing
		// the session, and the database records the team as the owner's last visited org.
		assertTrue(call(new YCCloudTeamServlet(), session, "type", "switchCalenderDashboard", "orgId", String.valueOf(team.getOrgId()))
				.getBoolean("status"));
		MockHttpServletRequest next = new MockHttpServletRequest();
		next.setSession(session);
		assertNotNull(CloudUtil.getOrg(next));
		assertEquals(team.getOrgId(), CloudUtil.getOrg(next).getOrgId());
		assertEquals(team.getOrgId(), new UserDAO().select(owner.getUserId()).getLastVisitedOrgId());
	}

	@Test
	void inviteUpdateAndRemoveAMember() throws Exception {
		assertTrue(call(new YCCloudTeamServlet(), session, "type", "create-team", "name", "beta").getBoolean("status"));
		// orgId stays a string because the servlets take it as a request parameter; the DAO calls
		// parse it back to an int.
		String orgId = String.valueOf(new UserOrgDAO().selectAllJoinedDataByOrgName("team-test-example--beta").get(0).getOrgId());
		String email = "member@" + DOMAIN;
		User member = new User();
		member.setEmail(email);
		member.setPassword("secret");
		new UserDAO().insert(member);

		// jsonData holds an array of invitations, one object per person, and each object names the
		// team and its orgId.
		JSONArray invitation = new JSONArray().put(new JSONObject().put("name", "Member").put("emailId", email).put("isAdmin", false)
				.put("teamName", "beta").put("orgId", orgId));
		assertTrue(call(new YCCloudAddTeamMemberServlet(), session, "type", "add", "jsonData", invitation.toString()).getBoolean("status"));
		assertEquals("SENT", new UserOrgDAO().selectJoinedDataByUserEmail(Integer.parseInt(orgId), email).get(0).getInvitationStatus());
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals(email, mail.getAllRecipients()[0].toString());
		// The pattern captures the query string of the yc-invitation-accepted.jsp link. The body
		// is cast to String, so the mail must arrive as a single text part.
		Matcher link = Pattern.compile("href=\"[^\"]*/yc-invitation-accepted\\.jsp\\?([^\"]+)\"").matcher((String) mail.getContent());
		assertTrue(link.find(), (String) mail.getContent());
		MockHttpServletRequest accept = new MockHttpServletRequest("GET", "/yc-invitation-accepted.jsp");
		// Each pair splits at its first =, so a value that contains = stays whole. Each value is
		// URL-decoded as a container would decode it: a=b%3D gives key a and value b=.
		for (String pair : link.group(1).split("&")) {
			String[] keyValue = pair.split("=", 2);
			accept.addParameter(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
		}
		// getMessage accepts the invitation from the link's parameters alone, on a request with no
		// session, and the membership row then turns ACCEPTED.
		assertTrue(YCCloudAddTeamMemberServlet.getMessage(accept).contains("Invitation Accepted!"));
		assertEquals("ACCEPTED", new UserOrgDAO().selectJoinedDataByUserEmail(Integer.parseInt(orgId), email).get(0).getInvitationStatus());

		assertTrue(call(new YCCloudAddTeamMemberServlet(), session, "type", "update", "name", "Member Two", "emailId", email, "isAdmin", "true",
				"orgId", orgId).getBoolean("status"));
		UserOrg updated = new UserOrgDAO().selectJoinedDataByUserEmail(Integer.parseInt(orgId), email).get(0);
		assertEquals("Member Two", updated.getName());
		assertTrue(updated.isYCAdmin());

		assertTrue(call(new YCCloudAddTeamMemberServlet(), session, "type", "delete", "emailId", email, "orgId", orgId).getBoolean("status"));
		assertTrue(new UserOrgDAO().selectJoinedDataByUserEmail(Integer.parseInt(orgId), email).isEmpty());
	}

	@Test
	void onlyTheTeamsAdminChangesItsMembers() throws Exception {
		assertTrue(call(new YCCloudTeamServlet(), session, "type", "create-team", "name", "gamma").getBoolean("status"));
		int orgId = new UserOrgDAO().selectAllJoinedDataByOrgName("team-test-example--gamma").get(0).getOrgId();
		User other = new User();
		other.setEmail("other@" + DOMAIN);
		other.setName("Other");
		new UserDAO().insert(other);
		MockHttpSession otherSession = new MockHttpSession();
		otherSession.setAttribute("user", other);

		JSONArray invitation = new JSONArray().put(new JSONObject().put("name", "Guest").put("emailId", "guest@" + DOMAIN).put("isAdmin", true)
				.put("teamName", "gamma").put("orgId", String.valueOf(orgId)));
		// other belongs to no team and gamma's only member is the owner, so the add, update and
		// delete that other sends must all fail.
		assertFalse(call(new YCCloudAddTeamMemberServlet(), otherSession, "type", "add", "jsonData", invitation.toString()).getBoolean("status"));
		assertFalse(call(new YCCloudAddTeamMemberServlet(), otherSession, "type", "update", "name", "Renamed", "emailId", OWNER, "isAdmin", "false",
				"orgId", String.valueOf(orgId)).getBoolean("status"));
		assertFalse(call(new YCCloudAddTeamMemberServlet(), otherSession, "type", "delete", "emailId", OWNER, "orgId", String.valueOf(orgId))
				.getBoolean("status"));
		// the team's admin renames no one outside the team
		assertFalse(call(new YCCloudAddTeamMemberServlet(), session, "type", "update", "name", "Renamed", "emailId", other.getEmail(), "isAdmin",
				"false", "orgId", String.valueOf(orgId)).getBoolean("status"));
		// Nothing changed: other's name stays, the guest was never added, and the owner's row
		// keeps its name and its admin flag.
		assertEquals("Other", new UserDAO().selectByEmail(other.getEmail()).getName());
		assertTrue(new UserOrgDAO().selectJoinedDataByUserEmail(orgId, "guest@" + DOMAIN).isEmpty());
		UserOrg ownerRow = new UserOrgDAO().selectJoinedDataByUserEmail(orgId, OWNER).get(0);
		assertEquals("Owner", ownerRow.getName());
		assertTrue(ownerRow.isYCAdmin());
	}

	@Test
	void aUserInNoTeamCreatesOne() throws Exception {
		// Unlike owner, loner has no membership row at all; create-team must still work and make
		// loner the team's member.
		User loner = new User();
		loner.setEmail("loner@" + DOMAIN);
		loner.setName("Loner");
		new UserDAO().insert(loner);
		MockHttpSession lonerSession = new MockHttpSession();
		lonerSession.setAttribute("user", loner);
		assertTrue(call(new YCCloudTeamServlet(), lonerSession, "type", "create-team", "name", "delta").getBoolean("status"));
		assertEquals(loner.getUserId(), new UserOrgDAO().selectAllJoinedDataByOrgName("team-test-example--delta").get(0).getUserOrg().getUserId());
	}
}
