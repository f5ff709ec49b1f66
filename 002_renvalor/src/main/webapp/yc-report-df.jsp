<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.entity.*, com.renvalor.ycrash.entity.df.DFData, com.renvalor.ycrash.orchestrator.ReportBuilder" %>
<!DOCTYPE html>
<html>
<head><title>yCrash - Disk usage</title></head>
<body>
<jsp:include page="yc-header.jsp"/>
<% YCrashResult result = ReportBuilder.doDFAnalysis(request); %>
<h1>Disk usage</h1>
<table border="1">
<tr><th>File system</th><th>Size</th><th>Used</th><th>Available</th><th>Use %</th><th>Mounted on</th></tr>
<% if (result.getDfDatas() != null) { for (DFData df : result.getDfDatas()) { %>
<tr><td><%= df.getFileSystem() %></td><td><%= df.getSize() %></td><td><%= df.getUsedSize() %></td><td><%= df.getAvailable() %></td><td><%= df.getUsed() %></td><td><%= df.getMountedOn() %></td></tr>
<% } } %>
</table>
</body>
</html>
