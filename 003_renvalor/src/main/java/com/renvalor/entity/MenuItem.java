/*
 * One menu entry. Its fixed traits (label, id, modal flag, and the profile, widget and image
 * flags) come from its MenuItemType. Visibility, target URL, link-target text, tagline and child
 * items are held per instance and can be changed with setters. The shorter constructors all pass
 * through to the six-argument one, setting whichever of subMenu and tagline they omit to null.
 * Every accessor that reads from the type falls back to an empty string or false when no type is
 * set.
 */
package com.renvalor.entity;

import java.util.List;

public class MenuItem {
	private MenuItemType menuItemType;
	private boolean display;
	private String targetURL;
	private String tagline;
	private List<MenuItem> subMenu;
	private String newTab;
	
	/**
	 * The two prepared values for newTab: NEWTAB is a ready-made HTML target attribute, and NONE
	 * adds nothing.
	 */
	public final static String NONE ="";
	public final static String NEWTAB ="target=\"_blank\"";

	public MenuItem(MenuItemType menuItemType, boolean display, String targetURL, String newTab) {
		this(menuItemType, display, targetURL, null, newTab, null);
	}
	public MenuItem(MenuItemType menuItemType, boolean isDisplay, String targetURL, String newTab, String tagline) {
		this(menuItemType, isDisplay, targetURL, null, newTab, tagline);
	}
	public MenuItem(MenuItemType menuItemType, boolean isDisplay, String targetURL, List<MenuItem> subMenu, String newTab) {
		this(menuItemType, isDisplay, targetURL, subMenu, newTab, null);
	}
	public MenuItem(MenuItemType menuItemType, boolean display, String targetURL, List<MenuItem> subMenu, String newTab, String tagline) {
		this.display = display;
		this.menuItemType = menuItemType;
		this.targetURL = targetURL;
		this.subMenu = subMenu;
		this.newTab = newTab;
		this.tagline = tagline;
	}
	public boolean display() {
		return display;
	}
	public String targetURL() {
		return targetURL;
	}
	public String coolToolsTagline() {
		return tagline;
	}
	public String newTab() {
		return newTab;
	}
	public String uiText() {
		return menuItemType != null ? menuItemType.uiText() : "";
	}
	public boolean isModal() {
		// Boolean.FALSE unboxes to plain false here because the return type is primitive.
		return menuItemType!=null? menuItemType.isModal(): Boolean.FALSE;
	}
	public String menuId() {
		return menuItemType != null ? menuItemType.menuId() : "";
	}
	public Boolean profileMenu() {
		return menuItemType != null ? menuItemType.profileMenu() : Boolean.FALSE;
	}
	public Boolean widget() {
		return menuItemType != null ? menuItemType.widget() : Boolean.FALSE;
	}
	public Boolean coolToolImages() {
		return menuItemType != null ? menuItemType.coolToolImages() : Boolean.FALSE;
	}
	public List<MenuItem> subMenu() {
		return subMenu;
	}
	/**
	 * Any non-null list, even an empty one, counts as having a submenu.
	 */
	public boolean isSubMenu() {
		return subMenu != null;
	}
	public MenuItemType type() {
		return menuItemType;
	}
	public void setTargetURL(String targetURL) {
		this.targetURL = targetURL;
	}
	public void setcoolToolsTagline(String coolToolsTagline) {
		this.tagline = coolToolsTagline;
	}
	public void setSubMenu(List<MenuItem> childMenuItems) {
		this.subMenu = childMenuItems;
	}
	public void setDisplay(boolean display) {
		this.display = display;
	}
	public void setNewTab(String newTab) {
		this.newTab = newTab;
	}
	@Override
	public String toString() {
		// Unlike uiText, this returns null rather than an empty string when no type is set.
		return (this.menuItemType != null ? this.menuItemType.uiText(): null);
	}
}
