package com.renvalor.entity;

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
}
