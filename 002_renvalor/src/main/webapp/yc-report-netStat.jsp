<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.entity.*, com.renvalor.ycrash.orchestrator.ReportBuilder, com.renvalor.ycrash.report.NetworkHTMLBuilder" %>
<!DOCTYPE html>
<html>
<head><title>yCrash - Network</title></head>
<body>
<jsp:include page="yc-header.jsp"/>
<% YCrashResult result = ReportBuilder.doNetStatAnalysis(request, Workflow.RCA); %>
<h1>Network connections</h1>
<% if (result.getNetstatResult() != null) { %>
<h2>TCP states (<%= NetworkHTMLBuilder.getTCPConnectionsCount(result.getNetstatResult().getTcpStates()) %> connections)</h2>
<table border="1"><%= NetworkHTMLBuilder.buildNetStatTableRows(result.getNetstatResult().getTcpStates()) %></table>
<h2>Hosts</h2>
<table border="1"><%= NetworkHTMLBuilder.buildNetStatTableRows(result.getNetstatResult().getHosts()) %></table>
<h2>States by host</h2>
<table border="1"><%= NetworkHTMLBuilder.buildNetStatStateTableRows(result.getNetstatResult().getHostStatescount()) %></table>
<% } else { %><p>No Data Found</p><% } %>
</body>
</html>
