/*
 * Tests sign-in by e-mail and password against a user row made fresh for each test, reading the
 * JSON answer, session and cookie that doPost leaves on the mocks. Before each test the row for
 * the test e-mail is deleted, so insertUser creates the only account with that address. Stored
 * passwords are base64 of the MD5 hex of the plain text. The cases cover the right password, a
 * password stored in plain text, wrong or empty input, and the stored value sent back as a
 * password.
 */
package com.renvalor.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.CodecUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.servlet.http.Cookie;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class SignInServletInternalTest {

	private static final String EMAIL = "signin-test@mail.example";

	@BeforeEach
	void noUser() throws Exception {
		// Try-with-resources closes the statement and the connection even when execute throws.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("DELETE FROM user WHERE email = ?")) {
			statement.setString(1, EMAIL);
			statement.execute();
		}
	}

	/**
	 * Returns the id the DAO gives the new row; the caller decides whether the password is passed
	 * hashed or plain.
	 */
	static int insertUser(String password) {
		User user = new User();
		user.setEmail(EMAIL);
		user.setPassword(password);
		return new UserDAO().insert(user);
	}

	/**
	 * rememberMe goes as the text "true" or "false". The answer is parsed from the response body,
	 * so a body that is not JSON fails the test here.
	 */
	static JSONObject signIn(MockHttpServletRequest request, MockHttpServletResponse response, String email,
			String password, boolean rememberMe) throws Exception {
		request.setParameter("emailId", email);
		request.setParameter("password", password);
		request.setParameter("rememberMe", String.valueOf(rememberMe));
		new SignInServletInternal().doPost(request, response);
		return new JSONObject(response.getContentAsString());
	}

	@Test
	void rightPasswordSignsInAndRemembers() throws Exception {
		// The row stores base64(md5Hex("s3cret!")), while the request sends the plain password.
		int userId = insertUser(CodecUtil.base64Encode(CodecUtil.md5Hex("s3cret!")));
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/SignInServletInternal");
		MockHttpServletResponse response = new MockHttpServletResponse();

		JSONObject json = signIn(request, response, EMAIL, "s3cret!", true);

		assertTrue(json.getBoolean("status"));
		User user = (User) request.getSession().getAttribute("user");
		assertEquals(userId, user.getUserId());
		Cookie cookie = response.getCookie("REMEMBER_ME");
		assertNotNull(cookie);
		// 2592000 seconds is 30 days (30 × 24 × 3600).
		assertEquals(2592000, cookie.getMaxAge());
		// The cookie value must lead back to the same user through the DAO, not merely exist.
		assertEquals(userId, new UserDAO().selectByCookieId(cookie.getValue()).getUserId());
	}

	@Test
	void plainTextPasswordIsAcceptedOnceAndStoredHashed() throws Exception {
		// The row starts in plain text; after one successful sign-in it must hold the hashed form
		// checked below.
		int userId = insertUser("plain-pw");
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/SignInServletInternal");
		MockHttpServletResponse response = new MockHttpServletResponse();

		JSONObject json = signIn(request, response, EMAIL, "plain-pw", false);

		assertTrue(json.getBoolean("status"));
		// With rememberMe false, no cookie may be set.
		assertNull(response.getCookie("REMEMBER_ME"));
		assertEquals(CodecUtil.base64Encode(CodecUtil.md5Hex("plain-pw")), new UserDAO().select(userId).getPassword());
	}

	@Test
	void wrongOrMissingInputAnswersTheError() throws Exception {
		insertUser(CodecUtil.base64Encode(CodecUtil.md5Hex("s3cret!")));

		MockHttpServletRequest wrong = new MockHttpServletRequest("POST", "/SignInServletInternal");
		JSONObject json = signIn(wrong, new MockHttpServletResponse(), EMAIL, "guess", true);
		assertFalse(json.getBoolean("status"));
		assertEquals("Sorry! Your password is incorrect", json.getString("message"));
		// A failed sign-in must leave no user in the session.
		assertNull(wrong.getSession().getAttribute("user"));

		// An unknown address gets its own message, distinct from the wrong-password one.
		JSONObject unknown = signIn(new MockHttpServletRequest(), new MockHttpServletResponse(),
				"nobody@mail.example", "x", false);
		assertEquals("Sorry! Your account doesn't exist", unknown.getString("message"));

		// Both fields are empty here, and the e-mail message is expected, so the e-mail is checked
		// first.
		JSONObject empty = signIn(new MockHttpServletRequest(), new MockHttpServletResponse(), "", "", false);
		assertFalse(empty.getBoolean("status"));
		assertEquals("Please enter your email address", empty.getString("message"));

		JSONObject noPassword = signIn(new MockHttpServletRequest(), new MockHttpServletResponse(), EMAIL, "", false);
		assertEquals("Please enter your password", noPassword.getString("message"));
	}

	@Test
	void storedPasswordValueIsNotAPassword() throws Exception {
		// The hash exactly as stored, sent as the password, must be refused, and no user may enter
		// the session.
		String stored = CodecUtil.base64Encode(CodecUtil.md5Hex("s3cret!"));
		insertUser(stored);
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/SignInServletInternal");

		JSONObject json = signIn(request, new MockHttpServletResponse(), EMAIL, stored, false);

		assertFalse(json.getBoolean("status"));
		assertNull(request.getSession().getAttribute("user"));
	}
}
