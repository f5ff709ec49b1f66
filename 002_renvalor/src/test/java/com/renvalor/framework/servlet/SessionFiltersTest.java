/*
 * Drives RememberSessionFilter and LLCFilter with mock requests and checks whether each request
 * reaches the chain. The remember-me test stores a user with a cookie id in the database. It then
 * tries a session user, a matching cookie, an unknown cookie, and an XMLHttpRequest with no user.
 * The limit test writes the current month's incident tracker file for an org under a temporary
 * upload directory, then runs the filter with two IC limits. The system properties it changes are
 * put back in a finally block.
 */
package com.renvalor.framework.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The remember-me session filter and the incident-limit filter.
 */
class SessionFiltersTest {

	@TempDir
	Path uploadDir;

	/**
	 * Sets the servlet path together with the URI, because MockHttpServletRequest does not derive
	 * one from the other.
	 */
	static MockHttpServletRequest page(String path) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
		request.setServletPath(path);
		return request;
	}

	/**
	 * @return whether the request went on to the page
	 */
	static boolean passes(Filter filter, MockHttpServletRequest request, MockHttpServletResponse response) throws Exception {
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, response, chain);
		// MockFilterChain keeps the request only if doFilter reached it, so a non-null request
		// means the filter let it through.
		return chain.getRequest() != null;
	}

	@Test
	void rememberedUsersPassAndStrangersGoToTheErrorPage() throws Exception {
		String email = "remember-test@mail.example";
		// Removes any row left with this email first, so repeated runs insert a fresh user.
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement("DELETE FROM user WHERE email = ?")) {
			statement.setString(1, email);
			statement.execute();
		}
		User user = new User();
		user.setEmail(email);
		new UserDAO().insert(user);
		// The cookie id stored here is the value the second request sends in REMEMBER_ME.
		new UserDAO().updateCookieId(user.getUserId(), "remember-cookie-1");
		RememberSessionFilter filter = new RememberSessionFilter();

		MockHttpServletRequest request = page("/yc-dashboard-calendar.jsp");
		// A user already in the session passes without any cookie.
		request.getSession().setAttribute("user", user);
		assertTrue(passes(filter, request, new MockHttpServletResponse()));

		request = page("/yc-dashboard-calendar.jsp");
		request.setCookies(new Cookie("REMEMBER_ME", "remember-cookie-1"));
		assertTrue(passes(filter, request, new MockHttpServletResponse()));
		// A matching cookie lets the request through and puts the stored user into the request's
		// session.
		assertEquals(email, ((User) request.getSession(false).getAttribute("user")).getEmail());

		request = page("/yc-dashboard-calendar.jsp");
		request.setCookies(new Cookie("REMEMBER_ME", "unknown-cookie"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertTrue(!passes(filter, request, response));
		// A max age of 0 makes the browser drop the cookie. The request is then redirected to the
		// error page with an error in the session.
		assertEquals(0, response.getCookie("REMEMBER_ME").getMaxAge(), "the bad cookie is removed");
		assertTrue(response.getRedirectedUrl().endsWith("/error.jsp"), response.getRedirectedUrl());
		assertNotNull(request.getSession().getAttribute("error"));

		request = page("/dashboard-calendar");
		// With isXMLHttpRequest set the filter does not redirect. It writes "error.jsp" as the
		// body instead, which the two assertions below check.
		request.setParameter("isXMLHttpRequest", "true");
		response = new MockHttpServletResponse();
		assertTrue(!passes(filter, request, response));
		assertEquals("error.jsp", response.getContentAsString());
		assertNull(response.getRedirectedUrl());
	}

	@Test
	void dashboardOrgOverItsMonthlyIncidentLimitIsStopped() throws Exception {
		// uploadDir is a JVM-wide property, so its old value is saved and put back in finally.
		String savedUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
		System.setProperty("cloudInstance", "dashboard");
		try {
			Org org = new Org();
			org.setOrgId(777001);
			StoreMan storeMan = new StoreMan(org);
			LocalDate now = LocalDate.now();
			// The tracker sits under root, the org's default OU, the year and the two-digit month,
			// for example .../2024/03/incident-tracker.txt. Each line is base64-encoded.
			storeMan.create(storeMan.rootDir() + storeMan.separator() + storeMan.defaultOU(org) + storeMan.separator() + now.getYear()
					+ storeMan.separator() + String.format("%02d", now.getMonthValue()) + storeMan.separator() + "incident-tracker.txt",
					List.of(CodecUtil.base64Encode("IC=5"), CodecUtil.base64Encode("DC=1"), CodecUtil.base64Encode("JC=5")));

			// The file holds IC=5 against a limit of 4, so the request is stopped. With a limit of
			// 100 the same request passes, which shows that the IC count is what decides.
			org.setICMonthlyLimit(4);
			org.setACMonthlyLimit(10);
			MockHttpServletRequest request = page("/yc-dashboard-calendar.jsp");
			request.getSession().setAttribute(CloudUtil.ORG, org);
			MockHttpServletResponse response = new MockHttpServletResponse();
			assertTrue(!passes(new LLCFilter(), request, response));
			assertEquals(LLCFilter.IC_ERROR_MSG, request.getSession().getAttribute("error"));
			// The filter stops the request by forwarding, not by redirecting.
			assertNotNull(response.getForwardedUrl());

			org.setICMonthlyLimit(100);
			assertTrue(passes(new LLCFilter(), request, new MockHttpServletResponse()));
		} finally {
			System.clearProperty("cloudInstance");
			if (savedUploadDir != null) {
				System.setProperty("uploadDir", savedUploadDir);
			} else {
				System.clearProperty("uploadDir");
			}
		}
	}
}
