<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.report.ReportURL" %>
<!DOCTYPE html>
<html>
<head><title>yCrash - Incident report</title></head>
<body>
<jsp:include page="yc-header.jsp"/>
<h1>Incident report</h1>
<%-- The incident's pages (ReportURL), and its root cause summary from rca-builder --%>
<p><% for (ReportURL url : new ReportURL[] { ReportURL.gc, ReportURL.threadDump, ReportURL.heapDump, ReportURL.top, ReportURL.disk,
		ReportURL.netStat, ReportURL.vmStat, ReportURL.kernel, ReportURL.applog }) { %><a href="<%= url.get(request) %>"><%= url %></a> | <% } %></p>
<table border="1" id="summary"></table>
<h2>Application issues (<span id="appIssuesCount"></span>)</h2>
<ul id="appIssues"></ul>
<h2>Device issues (<span id="deviceIssuesCount"></span>)</h2>
<ul id="deviceIssues"></ul>
<h2>Tags</h2>
<ul id="tags"></ul>
<script>
fetch('rca-builder' + location.search).then(function (r) { return r.text(); }).then(function (text) {
	if (text.indexOf('{') !== 0) { location.href = text; return; }
	var json = JSON.parse(text);
	['appIssues', 'deviceIssues', 'appIssuesCount', 'deviceIssuesCount', 'tags'].forEach(function (k) { document.getElementById(k).innerHTML = json[k]; });
	document.getElementById('summary').innerHTML = ['appname', 'devicename', 'analysisTime', 'whoami', 'javaVersion', 'OSVersion', 'CPU', 'memory', 'winMemory', 'M3Link']
		.filter(function (k) { return json[k] !== undefined; }).map(function (k) { return '<tr><th>' + k + '</th><td>' + json[k] + '</td></tr>'; }).join('');
});
</script>
</body>
</html>
