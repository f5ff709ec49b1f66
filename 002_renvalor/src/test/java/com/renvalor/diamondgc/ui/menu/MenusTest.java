/*
 * Checks the menus built from a request. The avatar menu is empty without a signed-in user and has
 * four items with one. The app menu has three items. Target URLs start with the appURLPrefix
 * system property, which is set here and cleared once the last menu is built.
 */
package com.renvalor.diamondgc.ui.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.buggyapp.ui.menu.BuggyAppMenuItemType;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.User;
import com.renvalor.util.CodecUtil;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The user avatar menu and the chaos app's menu, rendered through build(request).
 */
class MenusTest {

	@Test
	void avatarMenuShowsForSignedInUsersAndTheAppMenuAlways() {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/gc-index.jsp");
		System.setProperty("appURLPrefix", "http://gc.test");
		assertTrue(GCUserAvatarMenuItem.buildMenu(request).isEmpty());

		request.getSession().setAttribute("user", new User());
		List<MenuItem> avatar = GCUserAvatarMenuItem.buildMenu(request);
		assertEquals(4, avatar.size());
		assertEquals("http://gc.test/gc-my-profile.jsp", avatar.get(0).targetURL());
		// The logout URL keeps "./" after the prefix, and its a parameter is the base64 of
		// "GCeasy".
		assertEquals("http://gc.test/./logout?a=" + CodecUtil.base64Encode("GCeasy"), avatar.get(3).targetURL());

		List<MenuItem> app = BuggyAppMenuItemType.buildMenu(request);
		// Cleared before the assertions, so later code does not inherit the prefix even if an
		// assertion fails.
		System.clearProperty("appURLPrefix");
		assertEquals(3, app.size());
		assertEquals("http://gc.test/bg-index.jsp#header", app.get(0).targetURL());
		assertEquals("mailto:team@vendor.example", app.get(1).targetURL());
	}
}
