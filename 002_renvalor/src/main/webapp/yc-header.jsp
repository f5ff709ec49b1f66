<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.entity.MenuItem, com.renvalor.ycrash.ui.menu.YCMenuItemType" %>
<%-- The menu of the yCrash pages (YCMenuItemType.buildMenu): each shown entry, with its submenu --%>
<ul>
<% for (MenuItem item : YCMenuItemType.buildMenu(request)) { %>
	<li><% if (item.targetURL() != null) { %><a href="<%= item.targetURL() %>" <%= item.newTab() %>><%= item.uiText() %></a><% } else { %><%= item.uiText() %><% } %>
	<% if (item.subMenu() != null && !item.subMenu().isEmpty()) { %>
		<ul><% for (MenuItem sub : item.subMenu()) { if (sub.display()) { %><li><a href="<%= sub.targetURL() %>" <%= sub.newTab() %>><%= sub.uiText() %></a></li><% } } %></ul>
	<% } %>
	</li>
<% } %>
</ul>
