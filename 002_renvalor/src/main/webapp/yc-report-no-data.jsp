<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map, com.renvalor.ycrash.orchestrator.ReportBuilder" %>
<!DOCTYPE html>
<html>
<head><title>yCrash - No report</title></head>
<body>
<jsp:include page="yc-header.jsp"/>
<% Map<String, String> message = ReportBuilder.getNoDataPageMessage(request.getParameter("dumpType"), request, session); %>
<h1><%= message.get("heading") %></h1>
<% if (request.getParameter("noLicense") != null) { %><p>This report is not licensed.</p><% } %>
<p><%= message.get("message") %></p>
<% if (message.get("details") != null) { %><pre><%= message.get("details") %></pre><% } %>
</body>
</html>
