<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,org.json.JSONArray,org.json.JSONObject,com.renvalor.fastthread.util.ThreadUtil,com.renvalor.ycrash.storage.StoreMan" %>
<%!
	static String h(Object value) {
		return value == null ? "" : ThreadUtil.escapeHtml(String.valueOf(value));
	}
%>
<%
	// p is the stored folder of a web-uploaded heap dump (YCReceiverServletHeapWebUpload): its analysis lies in
	// jxray/jxray-response.json there; the overview is its statistics section.
	String p = request.getParameter("p");
	List<String> lines = p != null ? StoreMan.getInstance(request).read(p + "/jxray/jxray-response.json") : null;
	JSONObject stats = null;
	if (lines != null && !lines.isEmpty()) {
		JSONObject statistics = new JSONObject(String.join("", lines)).optJSONObject("statistics");
		JSONArray data = statistics != null ? statistics.optJSONArray("data") : null;
		stats = data != null && data.length() > 0 ? data.getJSONObject(0) : null;
	}
%>
<!DOCTYPE html>
<html>
<head><title>Heap dump overview</title></head>
<body>
<% if (stats == null) { %>
<p>No heap dump analysis at this address. Please upload the heap dump again.</p>
<% } else { %>
<h1>Heap dump overview</h1>
<table border="1">
<tr><td>Heap size</td><td><%= h(stats.opt("totalSize")) %></td></tr>
<tr><td>Objects</td><td><%= h(stats.opt("objectCount")) %></td></tr>
<tr><td>Classes</td><td><%= h(stats.opt("classCount")) %></td></tr>
<tr><td>Threads</td><td><%= h(stats.opt("threadCount")) %></td></tr>
<tr><td>Wasted memory</td><td><%= h(stats.opt("totalWastedMemorySize")) %> (<%= h(stats.opt("totalWastedMemoryPercentage")) %>)</td></tr>
</table>
<h2>Wasted memory by kind (bytes)</h2>
<table border="1">
<%	JSONArray segments = stats.optJSONArray("wastedMemoryBySegments");
	for (int i = 0; segments != null && i < segments.length(); i++) { %>
<tr><td><%= h(segments.getJSONObject(i).opt("object")) %></td><td><%= h(segments.getJSONObject(i).opt("value")) %></td></tr>
<% } %>
</table>
<% } %>
</body>
</html>
