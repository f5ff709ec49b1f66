/*
 * Checks that YCMenuItemType.buildMenu gives one menu to a visitor and another once the session
 * holds a user. It compares each menu's item texts joined into one string and checks two target
 * URLs built from the appURLPrefix system property.
 */
package com.renvalor.ycrash.ui.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.User;
import com.renvalor.util.CodecUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The yCrash menu of the header page, rendered through build(request) for a visitor and for a
 * signed-in user of the free edition.
 */
class YCMenusTest {

	/**
	 * Joins the items' UI texts with commas, so a whole menu can be compared as one string in a
	 * single assertion.
	 */
	static String texts(List<MenuItem> menu) {
		return menu.stream().map(MenuItem::uiText).collect(Collectors.joining(","));
	}

	@Test
	void visitorsSeeToolsAndPricingSignedInUsersTheirDashboard() {
		// The property is global to the JVM, so the finally block clears it even when an assertion
		// fails, and other tests never see it.
		System.setProperty("appURLPrefix", "http://yc.test");
		try {
			MockHttpServletRequest request = new MockHttpServletRequest("GET", "/yc-dashboard-calendar.jsp");
			assertEquals("Cool Tools,Resources,Blog,Pricing", texts(YCMenuItemType.buildMenu(request)));

			// The same request is reused; putting a bare User under the session attribute "user"
			// is all it takes to get the signed-in menu.
			request.getSession().setAttribute("user", new User());
			List<MenuItem> menu = YCMenuItemType.buildMenu(request);
			assertEquals("Dashboard,Resources,Blog,My Account", texts(menu));
			assertEquals("http://yc.test/yc-dashboard-calendar.jsp", menu.get(0).targetURL());
			// The logout link of the fourth item's first sub-item is the prefix, then "./logout",
			// then parameter a holding "yCrash" in Base64 as CodecUtil encodes it.
			assertEquals("http://yc.test/./logout?a=" + CodecUtil.base64Encode("yCrash"), menu.get(3).subMenu().get(0).targetURL());
		} finally {
			System.clearProperty("appURLPrefix");
		}
	}
}
