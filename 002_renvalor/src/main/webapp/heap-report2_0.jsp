<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.renvalor.fastthread.util.ThreadUtil,com.renvalor.heaphero.entity.HDMetaData,com.renvalor.heaphero.entity.web.WebResponse,com.renvalor.heaphero.entity.web.ReportResponse,com.renvalor.heaphero.entity.superpower.ditems.TopDuplicateHistogram,com.renvalor.heaphero.entity.superpower.iitems.TopInefficientHistogram,com.renvalor.heaphero.entity.superpower.boxednumber.TopBoxedNumberHistogram,com.renvalor.heaphero.entity.superpower.objectheader.TopObjectHeader" %>
<%!
	static String h(Object value) {
		return value == null ? "" : ThreadUtil.escapeHtml(String.valueOf(value));
	}
%>
<%
	// The servlet leaves the analysis (hdJsonResponse) and the dump's metadata (hdMetaData) in the session.
	WebResponse webResponse = (WebResponse) session.getAttribute("hdJsonResponse");
	HDMetaData metaData = (HDMetaData) session.getAttribute("hdMetaData");
%>
<!DOCTYPE html>
<html>
<head><title>Heap dump report</title></head>
<body>
<% if (webResponse == null) { %>
<p>No heap dump report in this session. Please upload the heap dump again.</p>
<% } else { %>
<h1>Heap dump report<%= metaData != null ? " of " + h(metaData.displayName()) : "" %></h1>
<p>Analysed at <%= h(webResponse.timestamp) %></p>
<%	for (ReportResponse report : new ReportResponse[] { webResponse.heapReportResponse, webResponse.matReportResponse }) {
		if (report == null || report.heapStatsResponse == null || report.heapStatsResponse.totalCount == null) continue;
		ReportResponse.HeapStatsResponse stats = report.heapStatsResponse; %>
<h2>Report by <%= h(report.processor) %></h2>
<table border="1">
<tr><td>Heap size</td><td><%= h(stats.totalSize) %></td></tr>
<tr><td>Objects</td><td><%= h(stats.totalCount) %></td></tr>
<tr><td>Classes</td><td><%= h(stats.classCount) %></td></tr>
<tr><td>Threads</td><td><%= h(stats.threadCount) %></td></tr>
<tr><td>Wasted memory</td><td><%= h(stats.wastedMemorySize) %> (<%= h(stats.wastedMemoryPercentage) %>)</td></tr>
</table>
<h3>Problems</h3>
<% if (report.problems == null || report.problems.isEmpty()) { %><p>No problems found.</p><% } else { %>
<ul><% for (String problem : report.problems) { %><li><%= h(problem) %></li><% } %></ul><% } %>
<%		Object[][] duplicates = { { "Duplicate strings", report.duplicateStrings }, { "Duplicate objects", report.duplicateObjects },
				{ "Duplicate primitive arrays", report.duplicatePrimitiveArrays } };
		for (Object[] section : duplicates) {
			List<TopDuplicateHistogram> rows = (List<TopDuplicateHistogram>) section[1]; %>
<h3><%= section[0] %></h3>
<% if (rows == null || rows.isEmpty()) { %><p>None.</p><% } else { %>
<table border="1"><tr><th>Value</th><th>Wasted</th><th>Share</th><th>Objects</th></tr>
<% for (TopDuplicateHistogram row : rows) { %><tr><td><%= h(row.getName()) %></td><td><%= h(row.getSize()) %></td><td><%= h(row.getPercentage()) %></td><td><%= h(row.getObjects()) %></td></tr><% } %>
</table><% } } %>
<%		Object[][] inefficient = { { "Inefficient collections", report.inefficientCollections },
				{ "Inefficient object arrays", report.inefficientObjectArrays },
				{ "Inefficient primitive arrays", report.inefficientPrimitiveArrays } };
		for (Object[] section : inefficient) {
			List<TopInefficientHistogram> rows = (List<TopInefficientHistogram>) section[1]; %>
<h3><%= section[0] %></h3>
<% if (rows == null || rows.isEmpty()) { %><p>None.</p><% } else { %>
<table border="1"><tr><th>What</th><th>Wasted</th><th>Share</th></tr>
<% for (TopInefficientHistogram row : rows) { %><tr><td><%= h(row.getName()) %></td><td><%= h(row.getSize()) %></td><td><%= h(row.getPercentage()) %></td></tr><% } %>
</table><% } } %>
<h3>Boxed numbers</h3>
<% if (report.boxedNumbers == null || report.boxedNumbers.isEmpty()) { %><p>None.</p><% } else { %>
<table border="1"><tr><th>Class</th><th>Wasted</th><th>Share</th><th>Objects</th></tr>
<% for (TopBoxedNumberHistogram row : report.boxedNumbers) { %><tr><td><%= h(row.getName()) %></td><td><%= h(row.getSize()) %></td><td><%= h(row.getPercentage()) %></td><td><%= h(row.getObjects()) %></td></tr><% } %>
</table><% } %>
<h3>Object headers</h3>
<% if (report.objectHeaders == null || report.objectHeaders.isEmpty()) { %><p>None.</p><% } else { %>
<table border="1"><tr><th>Class</th><th>Header memory</th><th>Share</th><th>Objects</th><th>Average size</th></tr>
<% for (TopObjectHeader row : report.objectHeaders) { %><tr><td><%= h(row.getName()) %></td><td><%= h(row.getSize()) %></td><td><%= h(row.getPercentage()) %></td><td><%= h(row.getObjects()) %></td><td><%= h(row.getAvgObjectSize()) %></td></tr><% } %>
</table><% } %>
<h3>Heap settings</h3>
<p><%= h(report.heapSettings) %></p>
<% } } %>
</body>
</html>
