/*
 * Drives the regression servlets that read and remove fixed test users, calling each through
 * RTFilter with mock requests. Their JSON answers are checked against rows written with the DAOs.
 * Before each test the delete servlet clears the fixed test addresses, and any rows of the QA user
 * are deleted by hand. Each answer carries its outcome in isSuccess, and its message and optional
 * JSON details as strings under fault.
 */
package com.renvalor.framework.api.regression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.dao.ResetPasswordKeyDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.servlet.regression.RTFilter;
import com.renvalor.license.dao.TrialDAO;
import com.renvalor.util.RTUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.servlet.http.HttpServlet;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The regression servlets that work on MariaDB, called through RTFilter with -DrtApis=true.
 */
class RTDatabaseServletsTest {

	/**
	 * The user that the reset-password and trial servlets look up; the setup deletes its rows
	 * directly before every test.
	 */
	private static final String QA = "qa-tester@testing.example";

	@BeforeAll
	static void settings() throws Exception {
		// These are JVM-wide properties, so they are set once, before the first call goes through
		// the filter.
		System.setProperty(RTFilter.RT_APIS, "true");
		System.setProperty("uploadDir", Files.createTempDirectory("rt-db").toString() + "/");
	}

	@BeforeEach
	void noTestUsers() throws Exception {
		call(new RTDeleteUserServlet(), null);
		User qa = new UserDAO().selectByEmail(QA);
		if (qa != null) {
			try (Connection cxn = JDBCConnector.getConnection()) {
				// The rows that refer to the user by user_id are removed before the user row
				// itself.
				for (String table : new String[] { "reset_password", "trial", "user" }) {
					// The table name comes only from the fixed array above, so only the id is a
					// bound parameter.
					try (PreparedStatement statement = cxn.prepareStatement("DELETE FROM " + table + " WHERE user_id = ?")) {
						statement.setInt(1, qa.getUserId());
						statement.execute();
					}
				}
			}
		}
	}

	/**
	 * Posts an empty JSON body through a chain that runs RTFilter and then the servlet. It adds
	 * app as a request parameter when one is given and parses the response body as JSON.
	 */
	static JSONObject call(HttpServlet servlet, String app) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/rt");
		request.setContent("{}".getBytes(StandardCharsets.UTF_8));
		if (app != null) {
			request.setParameter("app", app);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new MockFilterChain(servlet, new RTFilter()).doFilter(request, response);
		return new JSONObject(response.getContentAsString());
	}

	private static int insertUser(String email) {
		User user = new User();
		user.setEmail(email);
		user.setName("QA");
		return new UserDAO().insert(user);
	}

	@Test
	void resetPasswordAndTrialIdOfTheQaUser() throws Exception {
		// Before the QA user exists, the servlet answers with the not-found reason.
		JSONObject missing = call(new RTResetPasswordServlet(), "GCeasy");
		assertEquals("Sorry! User doesn't exist.", missing.getJSONObject("fault").getString("reason"));

		int userId = insertUser(QA);
		// The servlet must echo this key back as resetKey in its details.
		new ResetPasswordKeyDAO().insertReset(userId, 4711, "GCeasy");
		int trialId = new TrialDAO().insert(userId, "GCeasy", "lic/path", 0, 14, "127.0.0.1", "key", "IN");

		JSONObject reset = call(new RTResetPasswordServlet(), "GCeasy");
		assertTrue(reset.getBoolean("isSuccess"));
		// Details come back as a JSON string inside fault, so they are parsed a second time.
		JSONObject details = new JSONObject(reset.getJSONObject("fault").getString("details"));
		assertEquals(userId, details.getInt("userId"));
		assertEquals(4711, details.getInt("resetKey"));

		JSONObject trial = call(new RTTrialInstructionServlet(), "GCeasy");
		assertEquals(trialId, new JSONObject(trial.getJSONObject("fault").getString("details")).getInt("trialId"));

		// The trial row was written for the other app only, so asking for this one gives the
		// failure message.
		JSONObject noTrial = call(new RTTrialInstructionServlet(), "fastThread");
		assertEquals(RTTrialInstructionServlet.FAILED_MSG, noTrial.getJSONObject("fault").getString("reason"));
	}

	@Test
	void deletesTheTestUsersWithTheirRows() throws Exception {
		// Access and membership rows are hung off the two fixed test users, so the test can check
		// they are removed along with the users.
		int first = insertUser(RTUtil.TEST_EMAIL);
		int second = insertUser(RTUtil.REGRESSION_TEST_EMAIL_CORPORATE);
		new APIAccessDAO().insert(first, "rt-key", 10, 60, "127.0.0.1");
		new UserOrgDAO().insert(second, 1, true, "n/a");
		new TrialDAO().insert(second, "GCeasy", "p", 0, 14, "127.0.0.1", "k", "IN");

		JSONObject json = call(new RTDeleteUserServlet(), null);

		assertTrue(json.getBoolean("isSuccess"));
		// The reason names the deleted addresses, joined by ", ", followed directly by
		// SUCCESS_MSG.
		assertEquals("Congratulations! " + RTUtil.TEST_EMAIL + ", " + RTUtil.REGRESSION_TEST_EMAIL_CORPORATE
				+ RTDeleteUserServlet.SUCCESS_MSG, json.getJSONObject("fault").getString("reason"));
		assertNull(new UserDAO().selectByEmail(RTUtil.TEST_EMAIL));
		assertNull(new UserDAO().selectByEmail(RTUtil.REGRESSION_TEST_EMAIL_CORPORATE));
		assertNull(new APIAccessDAO().selectAPIAccessByUserId(first));
		assertTrue(new UserOrgDAO().selectByUserId(second).isEmpty());

		// A second run finds neither address and answers DOESNOT_EXIST.
		JSONObject again = call(new RTDeleteUserServlet(), null);
		assertEquals(RTDeleteUserServlet.DOESNOT_EXIST, again.getJSONObject("fault").getString("reason"));
	}
}
