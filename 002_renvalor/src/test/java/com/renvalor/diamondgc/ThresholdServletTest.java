/*
 * Round-trips one user's pause-time and throughput limits through ThresholdServlet. POST saves a
 * new row or updates the existing one, and GET returns "pause#throughput" as floats. Rows for the
 * fixed user id are deleted through GCThresholdDAO before and after, so the first POST always
 * inserts. A session with no user forwards to the application's error page.
 */
package com.renvalor.diamondgc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renvalor.dao.GCThresholdDAO;
import com.renvalor.diamondgc.ui.ThresholdServlet;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.util.App;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class ThresholdServletTest {

	static final int USER_ID = 900009;

	/**
	 * Both parameters are set even when null. The method string selects doGet or doPost on a new
	 * servlet.
	 */
	static MockHttpServletResponse call(String method, MockHttpSession session, String pauseTime, String throughput)
			throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/threshold");
		request.setSession(session);
		request.setParameter(ThresholdServlet.PAUSE_TIME, pauseTime);
		request.setParameter(ThresholdServlet.THROUGHPUT, throughput);
		MockHttpServletResponse response = new MockHttpServletResponse();
		if (method.equals("GET")) {
			new ThresholdServlet().doGet(request, response);
		} else {
			new ThresholdServlet().doPost(request, response);
		}
		return response;
	}

	@Test
	public void limitsRoundTripAndAThroughputAbove100IsRefused() throws Exception {
		new GCThresholdDAO().deleteByUserId(USER_ID);
		User user = new User();
		user.setUserId(USER_ID);
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("user", user);

		Response saved = new Gson().fromJson(call("POST", session, "2.5", "97").getContentAsString(), Response.class);
		assertTrue(saved.getStatus());
		assertEquals(ThresholdServlet.THRESHOLD_SUCCESS_CONFIRMATION, saved.getMessage());
		// Stored values come back as floats, so "97" reads as "97.0".
		assertEquals("2.5#97.0", call("GET", session, null, null).getContentAsString());
		// an existing row is updated
		call("POST", session, "3", "98");
		assertEquals("3.0#98.0", call("GET", session, null, null).getContentAsString());

		// A throughput of 150 is refused with the invalid message, and the row still holds
		// 3.0#98.0.
		Response refused = new Gson().fromJson(call("POST", session, "3", "150").getContentAsString(), Response.class);
		assertFalse(refused.getStatus());
		assertEquals(ThresholdServlet.THROUGHPUT_INVALID_MESSAGE, refused.getMessage());
		assertEquals("3.0#98.0", call("GET", session, null, null).getContentAsString());

		// This session has only the application attribute and no user.
		MockHttpSession anonymous = new MockHttpSession();
		anonymous.setAttribute("application", App.GC_EASY);
		assertEquals(App.GC_EASY.errorPage(), call("GET", anonymous, null, null).getForwardedUrl());
		new GCThresholdDAO().deleteByUserId(USER_ID);
	}
}
