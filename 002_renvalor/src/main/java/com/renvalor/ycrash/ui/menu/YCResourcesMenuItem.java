/*
 * Builds the resources-menu entries for a request. Docs, Community, Videos and Training point at
 * fixed absolute URLs and carry a target="_blank" attribute string. SetupAgent points at the
 * prefixed agent-setup page in the same window and is hidden from anonymous users on the free
 * offering. buildMenu builds every constant and keeps the ones whose MenuItem reports display.
 */
package com.renvalor.ycrash.ui.menu;

import com.renvalor.diamondgc.ui.GCHomePageBuilder;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.util.AppOffering;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum YCResourcesMenuItem implements MenuItemType {
	/**
	 * Each constant here uses the four-argument constructor with isModal false and widget true, so
	 * widget() reports true for all of them.
	 */
	Docs("Docs", Boolean.FALSE, "docs", Boolean.TRUE),
	Community("Community", Boolean.FALSE, "community", Boolean.TRUE),
	Videos("Videos", Boolean.FALSE, "videos", Boolean.TRUE),
	SetupAgent("Setup Agent", Boolean.FALSE, "setup-agent", Boolean.TRUE),
	Training("Training", Boolean.FALSE, "training", Boolean.TRUE);
	
	private String uiText;
	private Boolean isModal;
	private String menuId;
	private Boolean widget;
	
	/**
	 * The shorter constructors fall back to non-modal and non-widget, and this one also falls back
	 * to an empty menuId.
	 */
	private YCResourcesMenuItem(String uiText) {
		this(uiText, Boolean.FALSE, "", Boolean.FALSE);
	}
	
	private YCResourcesMenuItem(String uiText, Boolean isModal, String menuId) {
		this(uiText, isModal, menuId, Boolean.FALSE);
	}

	private YCResourcesMenuItem(String uiText, Boolean isModal, String menuId, Boolean widget) {
		this.uiText = uiText;
		this.isModal = isModal;
		this.menuId = menuId;
		this.widget = widget;
	}

	/**
	 * Same build-then-filter pattern as the profile menu, in declaration order; only SetupAgent
	 * can be filtered out here.
	 */
	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		List<MenuItem> result = new ArrayList<MenuItem>(values().length);
		MenuItem menuItem;
		for (YCResourcesMenuItem ycDocsMenuItem : YCResourcesMenuItem.values()) {
			menuItem = ycDocsMenuItem.build(request);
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
		// Every case sets isDisplay, targetURL and newTab itself; a constant with no case keeps
		// the defaults above, so it is hidden and has a null URL.
		switch (this) {
		case Docs: {
			isDisplay = Boolean.TRUE;
			targetURL = "https://docs.product.example";
			// newTab holds the literal HTML attribute text rather than a boolean, so callers
			// receive it ready to place in markup.
			newTab = "target=\"_blank\"";
			break;
		}
		case Community: {
			isDisplay = Boolean.TRUE;
			targetURL = "https://answers.product.example/";
			newTab = "target=\"_blank\"";
			break;
		}
		case Videos: {
			isDisplay = Boolean.TRUE;
			targetURL = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID";
			newTab = "target=\"_blank\"";
			break;
		}
		case SetupAgent: {
			// Hidden for anonymous users on the free offering
			if (AppOffering.isFree() && request.getSession().getAttribute("user") == null) {
			} else {
				// Reached when the offering is not free or a user is logged in; for example, a
				// free offering with no session user leaves the entry hidden with a null URL.
				isDisplay = Boolean.TRUE;
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, "yc-agent-setup.jsp");
			}
			break;
		}
        case Training: {
            isDisplay = Boolean.TRUE;
            newTab = "target=\"_blank\"";
            targetURL = "https://product.example/java-performance-training";
            break;
        }
		}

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
		// Returns the per-constant field, whereas the profile menu hard-codes false.
		return this.widget;
	}

	@Override
	public boolean coolToolImages() {
		return Boolean.FALSE;
	}
}
