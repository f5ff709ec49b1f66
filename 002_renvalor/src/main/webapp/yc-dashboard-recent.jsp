<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>yCrash - Recent incidents</title></head>
<body>
<jsp:include page="yc-header.jsp"/>
<h1>Recent incidents</h1>
<%-- incidents-search answers the panels and counts; yc-recent-export-summary the same as CSV --%>
<form onsubmit="search(); return false;">
	From <input id="startDate" type="date"> to <input id="endDate" type="date"> Search <input id="appName">
	<button>Search</button> <a id="export" href="yc-recent-export-summary">Summary (CSV)</a>
</form>
<p id="count"></p>
<p id="stats"></p>
<div id="incidents"></div>
<script>
function search() {
	var q = ['startDate', 'endDate', 'appName'].map(function (k) { return k + '=' + encodeURIComponent(document.getElementById(k).value); }).join('&');
	document.getElementById('export').href = 'yc-recent-export-summary?' + q;
	fetch('incidents-search?' + q).then(function (r) { return r.json(); }).then(function (json) {
		if (json.error) { document.getElementById('incidents').innerHTML = json.error; return; }
		document.getElementById('count').textContent = json.totalIncidentsCount + ' incidents';
		document.getElementById('stats').textContent = 'Apps: ' + (json.appJSArray || '') + ' Hosts: ' + (json.hostJSArray || '') + ' Months: ' + (json.monthJSArray || '');
		document.getElementById('incidents').innerHTML = json.incidentPanels === 'noData' ? 'No incidents' : json.incidentPanels;
	});
}
search();
</script>
</body>
</html>
