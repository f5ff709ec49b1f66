<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.entity.*, com.renvalor.ycrash.orchestrator.ReportBuilder, com.renvalor.ycrash.report.*" %>
<!DOCTYPE html>
<html>
<head><title>yCrash - top</title></head>
<body>
<jsp:include page="yc-header.jsp"/>
<% YCrashResult result = ReportBuilder.doTopAnalysis(request, Workflow.RCA);
	String order = request.getParameter("order"); %>
<h1>Processes</h1>
<p><a href="<%= ReportURL.overview.get(request) %>">Overview</a></p>
<% if (ProcessHTMLBuilder.isTopTablePresent(result)) { %>
<p><%= ProcessHTMLBuilder.getSubTitle(result) %></p>
<%= ProcessHTMLBuilder.buildAllAlerts(result.getRcaReport()) %>
<table border="1">
<%= ProcessHTMLBuilder.buildTOPTableRows(result, order != null ? TopTableSorter.Order.valueOf(order) : TopTableSorter.Order.CPU, 1, 50,
		new StringBuilder()) %>
</table>
<% } else { %><p>No Data Found</p><% } %>
</body>
</html>
