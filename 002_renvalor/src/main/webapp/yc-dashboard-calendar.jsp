<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>yCrash - Dashboard</title></head>
<body>
<jsp:include page="yc-header.jsp"/>
<h1>Incidents calendar</h1>
<%-- The month's incidents from dashboard-calendar; a day's incidents from calendar-timeline --%>
<form onsubmit="loadCalendar(); return false;">
	Year <input id="year" size="4"> Month <input id="month" size="2"> Search <input id="searchString">
	<button>Show</button> <a id="export" href="yc-export-summary">Month summary (CSV)</a>
</form>
<p id="summary"></p>
<table border="1"><thead><tr><th>Sun</th><th>Mon</th><th>Tue</th><th>Wed</th><th>Thu</th><th>Fri</th><th>Sat</th></tr></thead>
<tbody id="calendar"></tbody></table>
<h2 id="day"></h2>
<ul id="events"></ul>
<script>
function query(params) {
	return Object.keys(params).map(function (k) { return k + '=' + encodeURIComponent(params[k]); }).join('&');
}
function loadCalendar() {
	var params = {page: 'calendar', dataType: 'calendar', year: document.getElementById('year').value,
		month: document.getElementById('month').value, searchString: document.getElementById('searchString').value};
	document.getElementById('export').href = 'yc-export-summary?' + query({year: params.year, month: params.month});
	fetch('dashboard-calendar?' + query(params)).then(function (r) { return r.json(); }).then(function (json) {
		document.getElementById('calendar').innerHTML = json.calendar || '';
		document.getElementById('summary').textContent = json.totalIncidents + ' incidents in ' + json.year;
	});
}
function buildTimeline(year, month, day, page) {
	fetch('calendar-timeline?' + query({year: year, month: month, date: day, page: page,
			searchString: document.getElementById('searchString').value})).then(function (r) { return r.json(); }).then(function (json) {
		document.getElementById('day').textContent = year + '-' + month + '-' + json.day;
		document.getElementById('events').innerHTML = json.events;
	});
}
loadCalendar();
</script>
</body>
</html>
