<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map, com.renvalor.ycrash.entity.*, com.renvalor.ycrash.orchestrator.ReportBuilder" %>
<!DOCTYPE html>
<html>
<head><title>yCrash - vmstat</title></head>
<body>
<jsp:include page="yc-header.jsp"/>
<% YCrashResult result = ReportBuilder.doVMStatAnalysis(request); %>
<h1>vmstat</h1>
<table border="1"><tr><th>Column</th><th>Average</th><th>Samples</th></tr>
<% if (result.getVmStatResult() != null && result.getVmStatResult().getAverages() != null) {
	for (Map.Entry<String, Float> average : result.getVmStatResult().getAverages().entrySet()) { %>
<tr><td><%= average.getKey() %></td><td><%= average.getValue() %></td><td><%= result.getVmStatResult().getStats().get(average.getKey()) %></td></tr>
<% } } %>
</table>
</body>
</html>
