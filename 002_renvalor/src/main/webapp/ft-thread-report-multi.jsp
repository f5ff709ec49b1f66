<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.fastthread.entity.MultiDumpAnalysisResult,com.renvalor.fastthread.util.ThreadUtil" %>
<%
	MultiDumpAnalysisResult multiResult = (MultiDumpAnalysisResult) session.getAttribute(ThreadUtil.MULTI_DUMP_RESULT);
	String shareURL = (String) session.getAttribute(ThreadUtil.SHARE_URL);
%>
<!DOCTYPE html>
<html>
<head><title>Thread dumps comparison</title></head>
<body>
<% if (multiResult == null) { %>
<p>No thread dump comparison in this session. Please upload the thread dumps again.</p>
<% } else { %>
<% if (shareURL != null) { %><p>Share this report: <a href="<%= ThreadUtil.escapeHtml(shareURL) %>"><%= ThreadUtil.escapeHtml(shareURL) %></a></p><% } %>
<%= multiResult.getReport() %>
<% } %>
</body>
</html>
