/*
 * Drives the reset-password link servlet with links built the way the e-mail builds them, and
 * checks where each request is forwarded. Keys are stored once for the whole class before any test
 * runs. Each test then base64-encodes id, key and app, calls doGet directly, and reads the forward
 * target, the request attributes or the status from the mocks.
 */
package com.renvalor.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvalor.dao.ResetPasswordKeyDAO;
import com.renvalor.util.CodecUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The link of the reset-password e-mail: ?id=&key=&a= (base64), checked against reset_password.
 */
class ResetPasswordLinkValidationServletTest {

	private static final int USER_ID = 900001;

	@BeforeAll
	static void resetKeys() {
		// deleteReset runs first so leftover keys from earlier runs cannot make a wrong key match.
		// The two inserts give the same user one key per application: 4242 for GCeasy and 4343 for
		// yCrash Answers.
		new ResetPasswordKeyDAO().deleteReset();
		new ResetPasswordKeyDAO().insertReset(USER_ID, 4242, "GCeasy");
		new ResetPasswordKeyDAO().insertReset(USER_ID, 4343, "yCrash Answers");
	}

	/**
	 * Builds a link for USER_ID, encoding each parameter separately; callers remove a parameter
	 * afterwards to test a missing one.
	 */
	static MockHttpServletRequest link(String key, String app) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/reset-password-link");
		request.setParameter("id", CodecUtil.base64Encode(String.valueOf(USER_ID)));
		request.setParameter("key", CodecUtil.base64Encode(key));
		request.setParameter("a", CodecUtil.base64Encode(app));
		return request;
	}

	@Test
	void validLinkForwardsToTheAppsResetPage() throws Exception {
		MockHttpServletRequest request = link("4242", "GCeasy");
		MockHttpServletResponse response = new MockHttpServletResponse();

		new ResetPasswordLinkValidationServlet().doGet(request, response);

		assertEquals("/gc-reset-password.jsp", response.getForwardedUrl());
		assertNull(request.getAttribute(ResetPasswordLinkValidationServlet.ERROR));
	}

	@Test
	void wrongKeyForwardsToTheErrorPage() throws Exception {
		// 4343 is a real key of this user, but it is stored for yCrash Answers, so the test
		// expects the key to be checked together with the app name, not on its own.
		MockHttpServletRequest request = link("4343", "GCeasy");
		MockHttpServletResponse response = new MockHttpServletResponse();

		new ResetPasswordLinkValidationServlet().doGet(request, response);

		assertEquals("error.jsp", response.getForwardedUrl());
		assertEquals(ResetPasswordLinkValidationServlet.RESET_PASSWORD_ERR_MSG,
				request.getAttribute(ResetPasswordLinkValidationServlet.ERROR));

		// For yCrash Answers, the test also expects a "message" attribute holding JSON with status
		// false and the same error text.
		MockHttpServletRequest answers = link("1", "yCrash Answers");
		MockHttpServletResponse answersResponse = new MockHttpServletResponse();
		new ResetPasswordLinkValidationServlet().doGet(answers, answersResponse);

		assertEquals("error.jsp", answersResponse.getForwardedUrl());
		JSONObject message = new JSONObject((String) answers.getAttribute("message"));
		assertFalse(message.getBoolean("status"));
		assertEquals(ResetPasswordLinkValidationServlet.RESET_PASSWORD_ERR_MSG, message.getString("message"));
	}

	@Test
	void linkWithoutKeyIsABadRequest() throws Exception {
		MockHttpServletRequest request = link("4242", "GCeasy");
		// Only key is removed, so id and a stay valid and the 400 can come only from the missing
		// key.
		request.removeParameter("key");
		MockHttpServletResponse response = new MockHttpServletResponse();

		new ResetPasswordLinkValidationServlet().doGet(request, response);

		assertEquals(400, response.getStatus());
	}
}
