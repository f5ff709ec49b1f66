<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.renvalor.fastthread.entity.AnalysisResult,com.renvalor.fastthread.util.ThreadUtil" %>
<%
	// dumpId n (from 1) picks the n-th dump the servlet left in the session; the first by default.
	List<AnalysisResult> results = (List<AnalysisResult>) session.getAttribute(ThreadUtil.ANALYSIS_RESULTS);
	int index = 0;
	try {
		index = Integer.parseInt(request.getParameter("dumpId")) - 1;
	} catch (Exception e) {
	}
	AnalysisResult result = (results != null && index >= 0 && index < results.size()) ? results.get(index) : null;
	String shareURL = (String) session.getAttribute(ThreadUtil.SHARE_URL);
%>
<!DOCTYPE html>
<html>
<head><title>Thread dump report</title></head>
<body>
<% if (result == null) { %>
<p>No thread dump report in this session. Please upload the thread dump again.</p>
<% } else { %>
<% if (shareURL != null) { %><p>Share this report: <a href="<%= ThreadUtil.escapeHtml(shareURL) %>"><%= ThreadUtil.escapeHtml(shareURL) %></a></p><% } %>
<% if (results.size() > 1) { %><p><a href="ft-thread-report-multi.jsp">Comparison of all dumps</a></p><% } %>
<%= result.getReport() %>
<% } %>
</body>
</html>
