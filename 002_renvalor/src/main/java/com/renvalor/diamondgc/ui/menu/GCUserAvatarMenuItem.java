/*
 * Defines the four entries of the user avatar menu and turns them into MenuItem objects for one
 * request. buildMenu calls build on every constant in declaration order and keeps only the items
 * marked for display. build sets that flag from the session user and the CloudUtil and ChinaUtil
 * checks, and forms the target URL through GCHomePageBuilder.getURLWithPrefix. The remaining
 * methods answer the MenuItemType queries with fixed values.
 */
package com.renvalor.diamondgc.ui.menu;

import com.renvalor.diamondgc.ui.GCHomePageBuilder;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.util.App;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum GCUserAvatarMenuItem implements MenuItemType {

	MyProfile("My Profile"),
	PaymentHistory("Payment History"),
	AlertSettings("Alert Settings", Boolean.TRUE),
	LogOut("Logout");

	private String uiText;
	/**
	 * Only AlertSettings is built with true; the one-argument constructor defaults to false.
	 */
	private Boolean isModal;
	private String menuId;

	private GCUserAvatarMenuItem(String uiText) {
		this(uiText, Boolean.FALSE);
	}

	private GCUserAvatarMenuItem(String uiText, Boolean isModal) {
		this.uiText = uiText;
		this.isModal = isModal;
	}

	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		List<MenuItem> result = new ArrayList<MenuItem>(values().length);
		for (GCUserAvatarMenuItem gcUserAvatarMenuItem : values()) {
			MenuItem menuItem = gcUserAvatarMenuItem.build(request);
			// Hidden items are dropped, so with no user in the session every item is hidden and
			// the list comes back empty.
			if (menuItem.display())
				result.add(menuItem);
		}
		return result;
	}

	public MenuItem build(HttpServletRequest request) {
		boolean isDisplay = Boolean.FALSE;
		String targetURL = null;
		String newTab = "";

		// Every case needs a session user and a non-dashboard instance to display, and
		// PaymentHistory also needs ChinaUtil.isChinese() to be false (three ! make one negation);
		// the URL is computed whether or not the item shows.
		switch (this) {
			case MyProfile:
				if (request.getSession().getAttribute("user") != null)
					if (!CloudUtil.isDashboardInstance())
						isDisplay = Boolean.TRUE;

				targetURL = GCHomePageBuilder.getURLWithPrefix(request, App.GC_EASY.myProfilePage());
				break;
			case PaymentHistory:
				if (request.getSession().getAttribute("user") != null)

					if (!CloudUtil.isDashboardInstance() && !!!ChinaUtil.isChinese())
						isDisplay = Boolean.TRUE;

				targetURL = GCHomePageBuilder.getURLWithPrefix(request, App.GC_EASY.paymentHistoryPage());
				break;
			case AlertSettings:
				if (request.getSession().getAttribute("user") != null)

					if (!CloudUtil.isDashboardInstance())
						isDisplay = Boolean.TRUE;

				targetURL = GCHomePageBuilder.getURLWithPrefix(request, App.GC_EASY.alertSettingsPage());
				break;
			case LogOut:
				if (request.getSession().getAttribute("user") != null)

					if (!CloudUtil.isDashboardInstance())
						isDisplay = Boolean.TRUE;

				// Logout adds a query parameter a holding App.GC_EASY.toString() encoded by
				// CodecUtil.base64Encode, joined with ? directly after the prefixed path.
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, "./logout") + "?"
						+ "a" + "=" + CodecUtil.base64Encode(App.GC_EASY.toString());
				break;
		default:
			break;
		}
		// newTab stays empty for every item.
		return new MenuItem(this, isDisplay, targetURL, newTab);
	}

	@Override
	public String uiText() {
		return uiText;
	}

	public boolean isModal() {
		return isModal;
	}

	@Override
	public String toString() {
		return uiText;
	}

	@Override
	public String menuId() {
		return menuId;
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
