/*
 * Checks the licence state when no licence is granted. The offering is free, no product is
 * configured, the GC, FT and HH licence checks are false, and the user limit is UNLIMITED. It then
 * sends a POST to /analyzeGC on local port 8091 through LCFilter, checks that the request reaches
 * the chain, and checks that the recorded host port ends with that port.
 */
package com.renvalor.framework.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.framework.license.UserLicenseLimit;
import com.renvalor.util.AppOfferingEnum;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The licence filters with the licence library that refuses every licence.
 */
class LicenceFiltersTest {

	@Test
	void withoutALicenceNoProductIsLicensedAndThePublicPagesServe() throws Exception {
		assertTrue(AppOfferingEnum.isFree());
		assertTrue(LCFilter.getConfiguredProducts().isEmpty());
		assertFalse(LCFilter.isGCLicense());
		assertFalse(LCFilter.isFTLicense());
		assertFalse(LCFilter.isHHLicense());
		assertEquals(UserLicenseLimit.UNLIMITED, UserLicenseLimit.getUserLicenseType());

		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyzeGC");
		// The servlet path is set as well as the URI, because MockHttpServletRequest leaves it
		// empty otherwise.
		request.setServletPath("/analyzeGC");
		request.setLocalPort(8091);
		MockFilterChain chain = new MockFilterChain();
		new LCFilter().doFilter(request, new MockHttpServletResponse(), chain);
		// MockFilterChain records the request only when the filter passes it on.
		assertNotNull(chain.getRequest(), "the free edition passes");
		// The host port ends with "-" and the local port of the request.
		assertTrue(LCFilter.getHostPort().endsWith("-8091"), LCFilter.getHostPort());
	}
}
