/*
 * Defines the fixed entries of the cool tools submenu and turns each into a MenuItem for the page.
 * buildMenu walks the constants in declaration order, asks each one for its MenuItem and keeps
 * those marked for display. YCMenuItemType uses that list as the submenu of its CoolTools entry.
 * Each entry carries a label, a link, a new-tab target attribute and a tagline, and every constant
 * reports the cool tools image flag as set.
 */
package com.renvalor.ycrash.ui.menu;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum YCCoolToolsMenuItem implements MenuItemType{

	/**
	 * Each constant uses the two-argument constructor, so isModal is FALSE and the image flag is
	 * TRUE.
	 */
	GCeasy("GCeasy", TRUE),
	FastThread("fastThread", TRUE),
	HeapHero("HeapHero", TRUE),
	TopCommand("top command", TRUE),
	BuggyApp("BuggyApp", TRUE);


	public static final String GCEASY_TAGLINE = "Universal GC Log Analyzer";
	public static final String FASTTHREAD_TAGLINE = "Java Thread Dump Analyzer";
	public static final String HEAPHERO_TAGLINE = "Java & Android Heap Dump Analyzer";
	public static final String TOP_ANALYZER_TAGLINE = "'top' Command Analyzer";
	public static final String BUGGYAPP_TAGLINE = "Simulate performance problems";

	private String uiText;
	private Boolean isModal;
	private String menuId;
	private Boolean coolToolsImage;

	YCCoolToolsMenuItem(String uiText) {
		this(uiText, FALSE);
	}

	YCCoolToolsMenuItem(String uiText, Boolean coolToolsImage) {
		this(uiText, FALSE, coolToolsImage);
	}


	YCCoolToolsMenuItem(String uiText, Boolean isModal, Boolean coolToolsImage) {
		this.uiText = uiText;
		this.isModal = isModal;
		this.coolToolsImage = coolToolsImage;
	}

	/**
	 * The same request is passed to each build call. The list is sized for all constants because
	 * build marks every one of them as displayed.
	 */
	public static List<MenuItem> buildMenu(HttpServletRequest request){
		List<MenuItem> result = new ArrayList<MenuItem>(values().length);
		for(YCCoolToolsMenuItem ycCoolToolsMenuItem : values()){
			MenuItem menuItem = ycCoolToolsMenuItem.build(request);
			if(menuItem.display()){
				result.add(menuItem);
			}
		}
		return result;
	}

	@Override
	public MenuItem build(HttpServletRequest request) {
		boolean isDisplay = FALSE;
		String targetURL = null;
		String newTab = "";
		String tagline = "";
		switch(this) {
			case GCeasy:
				isDisplay = TRUE;
				targetURL = "https://gceasy.io/";
				newTab = "target=\"_blank\""; tagline = GCEASY_TAGLINE;
				break;
			case FastThread:
				isDisplay = TRUE;
				targetURL = "https://fastthread.io/";
				newTab = "target=\"_blank\""; tagline = FASTTHREAD_TAGLINE;
				break;
			case HeapHero:
				isDisplay = TRUE;
				targetURL = "https://heaphero.io/";
				newTab = "target=\"_blank\""; tagline = HEAPHERO_TAGLINE;
				break;
			case TopCommand:
				isDisplay = TRUE;
				targetURL = "yc-top-analyzer.jsp";
				newTab = "target=\"_blank\""; tagline = TOP_ANALYZER_TAGLINE;
				break;
			case BuggyApp:
				isDisplay = TRUE;
				targetURL = "bg-index.jsp";
				newTab = "target=\"_blank\""; tagline = BUGGYAPP_TAGLINE;
				break;	
			default:
				break;
		}
		return new MenuItem(this, isDisplay, targetURL, newTab, tagline);
	}

	@Override
	public String uiText() {
		return this.uiText;
	}

	@Override
	public boolean isModal() {
		// Unboxes the stored Boolean, which every constructor path sets.
		return this.isModal;
	}

	public String toString() {
		return this.uiText;
	}

	public String menuId() {
		return this.menuId;
	}

	@Override
	public boolean profileMenu() {
		return FALSE;
	}

	@Override
	public boolean widget() {
		return FALSE;
	}

	@Override
	public boolean coolToolImages() {
		return coolToolsImage;
	}
}
