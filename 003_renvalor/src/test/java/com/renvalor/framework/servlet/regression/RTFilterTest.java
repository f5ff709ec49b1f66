/*
 * Checks that the regression-test filter refuses a request when its enabling system property is
 * absent. It must not pass the request down the chain, and it must answer with a JSON fault
 * carrying the filter's reason and isSuccess false.
 */
package com.renvalor.framework.servlet.regression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class RTFilterTest {

	@Test
	void refusesWithoutRtApis() throws Exception {
		// Clearing the property, rather than relying on its absence, keeps a value set by an
		// earlier test or the JVM command line from letting the request through.
		System.clearProperty(RTFilter.RT_APIS);
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();

		new RTFilter().doFilter(new MockHttpServletRequest("POST", "/RTDeleteUserServlet"), response, chain);

		// MockFilterChain records a request only when doFilter passes it on, so null here means
		// the chain was never invoked.
		assertNull(chain.getRequest(), "the regression servlet must not run");
		JSONObject json = new JSONObject(response.getContentAsString());
		assertEquals(RTFilter.ERR_REASON, json.getJSONObject("fault").getString("reason"));
		assertEquals(false, json.getBoolean("isSuccess"));
	}
}
