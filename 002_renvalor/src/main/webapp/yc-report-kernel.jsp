<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map, com.renvalor.ycrash.entity.*, com.renvalor.ycrash.orchestrator.ReportBuilder" %>
<!DOCTYPE html>
<html>
<head><title>yCrash - Kernel</title></head>
<body>
<jsp:include page="yc-header.jsp"/>
<% YCrashResult result = ReportBuilder.doKernelAnalysis(request, Workflow.RCA); %>
<h1>Kernel settings</h1>
<table border="1">
<% if (result.getKernel() != null && result.getKernel().getParameters() != null) {
	for (Map.Entry<String, String> parameter : result.getKernel().getParameters().entrySet()) { %>
<tr><td><%= parameter.getKey() %></td><td><%= parameter.getValue() %></td></tr>
<% } } %>
</table>
</body>
</html>
