package com.renvalor.entity;

import javax.servlet.http.HttpServletRequest;

/**
 * Source of the display data MenuItem exposes; MenuItem falls back to defaults when it holds no
 * type.
 */
public interface MenuItemType {
	
	String uiText();
	boolean isModal();
	String menuId();
	boolean profileMenu();
	boolean widget();
	boolean coolToolImages();
	/**
	 * Builds this entry for the request (whether it shows, and its link).
	 */
	MenuItem build(HttpServletRequest request);
}
