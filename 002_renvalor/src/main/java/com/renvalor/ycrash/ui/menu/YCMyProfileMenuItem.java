/*
 * Builds the profile-menu entries for a request. Its only constant, Logout, is shown only when the
 * session holds a "user" attribute. It links to the prefixed logout URL with an "a" query
 * parameter carrying a base64-encoded app identifier. buildMenu builds every constant and keeps
 * the ones that report display.
 */
package com.renvalor.ycrash.ui.menu;

import com.renvalor.diamondgc.ui.GCHomePageBuilder;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum YCMyProfileMenuItem implements MenuItemType {
	Logout("Logout");
	
	private String uiText;
	private Boolean isModal;
	private String menuId;
	
	/**
	 * Defaults to a non-modal entry with an empty menuId, which is what Logout gets.
	 */
	private YCMyProfileMenuItem(String uiText) {
		this(uiText, Boolean.FALSE, "");
	}
	
	private YCMyProfileMenuItem(String uiText, Boolean isModal, String menuId) {
		this.uiText = uiText;
		this.isModal = isModal;
		this.menuId = menuId;
	}

	/**
	 * Walks the constants in declaration order and drops any whose built item is not displayed, so
	 * an anonymous session gets an empty list.
	 */
	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		List<MenuItem> result = new ArrayList<MenuItem>(values().length);
		MenuItem menuItem;
		for (YCMyProfileMenuItem ycMyProfileMenuItem : YCMyProfileMenuItem.values()) {
			menuItem = ycMyProfileMenuItem.build(request);
			if (menuItem.display()) {
				result.add(menuItem);
			}
		}
		return result;
	}
	
	@Override
	public MenuItem build(HttpServletRequest request) {
		boolean isDisplay = Boolean.FALSE;	
		String targetURL = null;
		String newTab = "";
		switch (this) {
		case Logout: {
			// Display depends only on the session attribute, but the URL is computed either way.
			if (request.getSession().getAttribute("user") != null) {
				isDisplay = Boolean.TRUE;
			}
			// Defaults to the YC app and switches to ACADEMY when the request is on academy pages;
			// the encoded value follows "?a=" on the logout URL.
			String param = "?a=" + CodecUtil.base64Encode(App.YC.toString());
			if (AppOffering.isAcademyAppPages(request)) {
				param = "?a=" + CodecUtil.base64Encode(App.ACADEMY.toString());
			}
			targetURL = GCHomePageBuilder.getURLWithPrefix(request, "./logout") + param;
			break;
		}
		}

		// newTab stays an empty string for Logout, unlike the external resource links, which pass
		// a literal target attribute.
		return new MenuItem(this, isDisplay, targetURL, newTab);
	}

	@Override
	public String uiText() {
		return this.uiText;
	}

	@Override
	public boolean isModal() {
		return this.isModal;
	}
	
	@Override
	public String toString() {
		return this.uiText;
	}

	@Override
	public String menuId() {
		return this.menuId;
	}

	@Override
	public boolean profileMenu() {
		return Boolean.FALSE;
	}

	@Override
	public boolean widget() {
		return Boolean.FALSE;
	}
	
	@Override
	public boolean coolToolImages() {
		return Boolean.FALSE;
	}
}
