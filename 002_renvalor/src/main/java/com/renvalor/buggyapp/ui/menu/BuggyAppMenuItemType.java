/*
 * Defines the navigation menu entries. Each constant builds a MenuItem holding its target link,
 * and buildMenu collects those whose display flag is set, in declaration order: Home, Contact,
 * Blog. Every constant uses the one-argument constructor, so none is modal and each menu id is
 * empty. The MenuItemType flags for profile menu, widget and tool images are always false.
 */
package com.renvalor.buggyapp.ui.menu;

import com.renvalor.diamondgc.ui.GCHomePageBuilder;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum BuggyAppMenuItemType implements MenuItemType {
    Home("Home"),
    Contact("Contact us"),
    Blog("Blog");

    private String uiText;
    private Boolean isModal;
    private String menuId;

    BuggyAppMenuItemType(String uiText) {
        // Defaults used by all three constants: not modal, with an empty menu id.
        this(uiText, Boolean.FALSE, "");
    }

    BuggyAppMenuItemType(String uiText, Boolean isModal, String menuId) {
        this.uiText = uiText;
        this.isModal = isModal;
        this.menuId = menuId;
    }

    /**
     * The list is sized to the number of constants. build sets display to true for all three, so
     * each one appears.
     */
    public static List<MenuItem> buildMenu(HttpServletRequest request) {
        List<MenuItem> result = new ArrayList<>(BuggyAppMenuItemType.values().length);
        for (BuggyAppMenuItemType buggyAppMenuItem : BuggyAppMenuItemType.values()) {
            MenuItem menuItem = buggyAppMenuItem.build(request);
            if (menuItem.display()) {
                result.add(menuItem);
            }
        }
        return result;
    }

    /**
     * Sets the display flag, link and new-tab attribute per constant. subMenu stays null, so no
     * entry has a submenu, and the default branch is reached by no constant.
     */
    public MenuItem build(HttpServletRequest request) {
        boolean isDisplay = Boolean.FALSE;
        String targetURL = null;
        List<MenuItem> subMenu = null;
        String newTab = "";
        switch (this) {
            case Home:
                isDisplay = Boolean.TRUE;
                // The home link gets a prefix from the request through GCHomePageBuilder and ends
                // in the #header fragment.
                targetURL = GCHomePageBuilder.getURLWithPrefix(request, "bg-index.jsp") + "#header";
                break;
            case Blog:
                isDisplay = Boolean.TRUE;
                targetURL = "https://blog.vendor.example/category/chaos-engineering/";
                // Raw attribute text handed to MenuItem; only Blog sets it, so only Blog opens in
                // a new tab.
                newTab = "target=\"_blank\"";
                break;
            case Contact:
                isDisplay = Boolean.TRUE;
                // A mail link, so choosing Contact opens a mail client rather than a page.
                targetURL = "mailto:team@vendor.example";
                break;
            default:
                break;
        }
        return new MenuItem(this, isDisplay, targetURL, subMenu, newTab);
    }

    /**
     * toString returns the same text, so the enum's string form matches its menu label.
     */
    public String uiText() {
        return uiText;
    }

    @Override
    public String menuId() {
        return menuId;
    }

    @Override
    public boolean isModal() {
        return isModal;
    }

    @Override
    public String toString() {
        return uiText;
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
