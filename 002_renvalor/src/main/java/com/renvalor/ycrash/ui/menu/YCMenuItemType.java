/*
 * Defines the main navigation menu entries and decides, per request, which are shown and where
 * they link. buildMenu builds every constant in declaration order and keeps the displayed ones.
 * Visibility depends on the offering (free, enterprise, academy pages) and on whether a user
 * object is in the session. Some entries carry submenus built by the cool tools, resources and
 * profile menu enums. The static helpers pick the profile icon and tell whether right-side items
 * apply, both based on the request.
 */
package com.renvalor.ycrash.ui.menu;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.renvalor.academy.entity.VerificationLandingPage;
import com.renvalor.academy.util.AcademyUtil;
import com.renvalor.diamondgc.ui.GCHomePageBuilder;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.entity.User;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.util.YCUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum YCMenuItemType implements MenuItemType {

	/**
	 * Constructor arguments are label, modal flag, menu id and, optionally, profile flag.
	 * CloseSession takes only a label, so it is not modal, has an empty id and is not a profile
	 * menu.
	 */
	Dashboard("Dashboard", FALSE, "dashboard"),
	MyCourse("My Course", FALSE, "mycourse"),
	Home("Home", FALSE, "academyhome"),
	CoolTools("Cool Tools", FALSE, "cooltools"),
	Resources("Resources", FALSE, "resources", FALSE),
	Blog("Blog", FALSE, "blog"),
	Pricing("Pricing", FALSE, "pricing"),
	SignIn("Sign In", TRUE, ""),
	/**
	 * The only entry flagged as a profile menu.
	 */
	UserAvatar("My Account", FALSE, "dropdown", TRUE),
	CloseSession("Close Session");

	private String uiText;
	private Boolean isModal;
	private String menuId;
	private Boolean profileMenu;
	private static final Logger s_logger = LogManager.getLogger(YCMenuItemType.class);

	public static final String TOP_ANALYZER_USER_AVATAR = "ycrash-top-icon-profile.svg";
	public static final String YCRASH_USER_AVATAR = "icon-profile.svg";

	YCMenuItemType(String uiText) {
		this(uiText, FALSE, "");
	}

	YCMenuItemType(String uiText, Boolean isModal, String menuId) {
		this(uiText, isModal, menuId, FALSE);
	}

	YCMenuItemType(String uiText, Boolean isModal, String menuId, Boolean profileMenu) {
		this.uiText = uiText;
		this.isModal = isModal;
		this.menuId = menuId;
		this.profileMenu = profileMenu;
	}

	public static List<MenuItem> buildMenu(HttpServletRequest request){
		List<MenuItem> result = new ArrayList<MenuItem>(values().length);
		for(YCMenuItemType ycMenuItem : values()){
			MenuItem menuItem = ycMenuItem.build(request);
			if(menuItem.display()){
				result.add(menuItem);
			}
		}
		return result;
	}
	
	/**
	 * Returns an icon file name, not a boolean: the top analyzer icon on top analyzer pages, and
	 * the default icon otherwise or on failure.
	 */
	public static String isUserAvatarFromTopAnalyzer(HttpServletRequest request) {
		try{
			return isTopAnalyzer(request) ? TOP_ANALYZER_USER_AVATAR : YCRASH_USER_AVATAR;
		}
		catch(Exception e){
			s_logger.error("Failed in isUserAvatarFromTopAnalyzer: " + ExceptionUtil.getDetails(e));
		}
		return YCRASH_USER_AVATAR;
	}

	/**
	 * True for enterprise. On a dashboard instance it is true only when a user is in the session,
	 * and it is false in every other case, failures included.
	 */
	public static Boolean isRightSideMenuItem(HttpServletRequest request) {
		try {
			if (AppOffering.isEnterprise()) {
				return TRUE;
			} else if (CloudUtil.isDashboardInstance()) {
				return request.getSession().getAttribute("user") != null;
			}
		} catch (Exception e) {
			s_logger.error("rightSideMenuItemsInTopAnalyzer : " + ExceptionUtil.getDetails(e));
		}
		return FALSE;
	}

	/**
	 * Matches by substring, so any URI containing one of the three page names counts, wherever the
	 * name appears in the path.
	 */
	public static Boolean isTopAnalyzer(HttpServletRequest request) {
		String requestURI = request.getRequestURI();
		try {
			if(requestURI.contains("yc-top-analyzer.jsp") || requestURI.contains("yc-report-top-public.jsp") || requestURI.contains("yc-top-analyzer-internal.jsp")) {
				return TRUE;
			}
		} catch(Exception e) {
			s_logger.error("Failed in isTopAnalyzer : " + ExceptionUtil.getDetails(e));
		}
		return FALSE;
	}
	

	@Override
	public MenuItem build(HttpServletRequest request) {
		boolean isDisplay = FALSE;
		String targetURL = null;
		List<MenuItem> subMenu = null;
		String newTab = "";
		User user = (User) request.getSession().getAttribute("user");
		switch(this) {
			case Dashboard:
				// Dashboard is hidden on academy pages and for free-offering visitors with no
				// session user; everyone else sees it.
				if( (AppOffering.isFree() && user == null) || AppOffering.isAcademyAppPages(request)) {
					// hidden for anonymous free users and on academy pages
				} else {
					isDisplay = TRUE;
					targetURL = GCHomePageBuilder.getURLWithPrefix(request, "yc-dashboard-calendar.jsp");
				}
				break;
			case MyCourse:
				if(AppOffering.isAcademyAppPages(request) && !AppOffering.isAcademyAppCoursePage(request) && AcademyUtil.isPaidUser(request)) {
					isDisplay = TRUE;
					// The prefixed URL is made relative by a leading dot.
					targetURL = "." + GCHomePageBuilder.getURLWithPrefix(request, "/ac-course-java-performance.jsp");
				}
				break;
			case Home:
				if(AppOffering.isAcademyAppPages(request) && !AppOffering.isAcademyAppHomePage(request)) {
					isDisplay = TRUE;
					targetURL = GCHomePageBuilder.getURLWithPrefix(request, VerificationLandingPage.ACADEMY_LP.getUrl());
				}
				break;
			case CoolTools:
				// Cool Tools is shown only to anonymous users of the free offering, but its
				// submenu is built either way.
				if(AppOffering.isFree() && request.getSession().getAttribute("user") == null) {
					isDisplay = TRUE;
				}
				subMenu = YCCoolToolsMenuItem.buildMenu(request);
				break;
			case Blog:
				isDisplay = TRUE;
				targetURL = YCUtil.blogURL(request); newTab = "target=\"_blank\"";
				break;
			case Resources:
				if(AppOffering.isAcademyAppPages(request)) {
					// hidden on academy pages
				} else {
					isDisplay = TRUE;
				}
				// As with Cool Tools, the submenu is built even when the entry is hidden.
				subMenu = YCResourcesMenuItem.buildMenu(request);
				break;
			case UserAvatar:
				// The profile submenu is built only for a logged-in user; otherwise the entry
				// stays hidden with a null submenu.
				if(request.getSession().getAttribute("user") != null) {
					isDisplay = TRUE;
					subMenu = YCMyProfileMenuItem.buildMenu(request);
				}
				break;
			case Pricing:
				// Pricing appears only for anonymous free-offering visitors outside academy pages,
				// and it opens in a new tab.
				if(!AppOffering.isAcademyAppPages(request) && AppOffering.isFree() && user == null) {
					isDisplay = TRUE;
					targetURL = GCHomePageBuilder.getURLWithPrefix(request, "yc-pricing.jsp"); newTab = "target=\"_blank\"";
				}
				break;
			case CloseSession:
				isDisplay = AppOffering.displayCloseSessionInMenuItem(request);
				// The logout link carries a fixed query with p=ty and a set to the Base64 form of
				// App.YC's text.
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, "./logout") + "?" + "p" + "=" + "ty" + "&" + "a" + "=" + CodecUtil.base64Encode(App.YC.toString());
				break;
			default:
				break;
		}
		return new MenuItem(this, isDisplay, targetURL, subMenu, newTab);
	}

	@Override
	public String uiText() {
		return this.uiText;
	}

	@Override
	public String menuId() {
		return this.menuId;
	}

	@Override
	public boolean isModal() {
		return this.isModal;
	}

	@Override
	public boolean profileMenu() {
		return profileMenu;
	}

	public String toString() {
		return this.uiText;
	}

	@Override
	public boolean widget() {
		return FALSE;
	}

	@Override
	public boolean coolToolImages() {
		return FALSE;
	}

}
