<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.util.SecurityUtil, com.renvalor.ycrash.entity.*, com.renvalor.ycrash.orchestrator.ReportBuilder" %>
<!DOCTYPE html>
<html>
<head><title>yCrash - Application log</title></head>
<body>
<jsp:include page="yc-header.jsp"/>
<% YCrashResult result = ReportBuilder.doAppLogAnalysis(request); %>
<h1>Application log</h1>
<pre><% if (result.getAppLog() != null) { for (String line : result.getAppLog()) { %><%= SecurityUtil.forHtmlContent(line) %>
<% } } %></pre>
</body>
</html>
