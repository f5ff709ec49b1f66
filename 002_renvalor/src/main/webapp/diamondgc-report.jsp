<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.renvalor.fastthread.util.ThreadUtil,com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse,com.renvalor.diamondgc.api.pojo.Graphs,com.renvalor.ycrash.ui.ReportLoaderGCServlet" %>
<%!
	static String h(Object value) {
		return value == null ? "" : ThreadUtil.escapeHtml(String.valueOf(value));
	}
%>
<%
	// The incident's stored GC analysis, left in the session by ReportLoaderGCServlet.
	GCEasyJSONResponse gc = (GCEasyJSONResponse) session.getAttribute(ReportLoaderGCServlet.GC_ANALYSIS);
%>
<!DOCTYPE html>
<html>
<head><title>GC report</title></head>
<body>
<% if (gc == null) { %>
<p>No GC report in this session. Please open the report from the incident again.</p>
<% } else { %>
<h1>GC report<%= gc.getFileName() != null ? " of " + h(gc.getFileName()) : "" %></h1>
<table border="1">
<% if (gc.getGcKPI() != null) { %>
<tr><td>Throughput</td><td><%= h(gc.getGcKPI().getThroughputPercentage()) %> %</td></tr>
<tr><td>Average pause</td><td><%= h(gc.getGcKPI().getAveragePauseTime()) %> ms</td></tr>
<tr><td>Maximum pause</td><td><%= h(gc.getGcKPI().getMaxPauseTime()) %> ms</td></tr>
<% } if (gc.getGcStatistics() != null) { %>
<tr><td>GC count</td><td><%= gc.getGcStatistics().getTotalGCCount() %> (total <%= h(gc.getGcStatistics().getTotalGCTime()) %> ms)</td></tr>
<tr><td>Full GC count</td><td><%= gc.getGcStatistics().getFullGCCount() %> (total <%= h(gc.getGcStatistics().getFullGCTime()) %> ms)</td></tr>
<tr><td>Allocation rate</td><td><%= h(gc.getGcStatistics().getAvgAllocationRate()) %></td></tr>
<% } %>
</table>
<%	Object[][] lists = { { "Problems", gc.getProblem() }, { "Heap tuning tips", gc.getHeapTuningTips() } };
	for (Object[] list : lists) {
		List<String> items = (List<String>) list[1]; %>
<h2><%= list[0] %></h2>
<% if (items == null || items.isEmpty()) { %><p>None.</p><% } else { %>
<ul><% for (String item : items) { %><li><%= h(item) %></li><% } %></ul><% } } %>
<%	Graphs graphs = gc.getGraphs();
	if (graphs != null) {
		String[][] images = { { "Heap before GC", graphs.getHeapBeforeGC() }, { "Heap after GC", graphs.getHeapAfterGC() },
				{ "Pause duration", graphs.getPauseDuration() } };
		for (String[] image : images) {
			if (image[1] != null) { %>
<h2><%= image[0] %></h2>
<img src="<%= h(image[1]) %>" alt="<%= image[0] %>">
<% } } } } %>
</body>
</html>
