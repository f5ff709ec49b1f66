<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>yCrash - Delete incidents</title></head>
<body>
<jsp:include page="yc-header.jsp"/>
<h1>Delete incidents</h1>
<h2>Automatically</h2>
<form onsubmit="post('AutoDeleteIncidentsServlet', 'incidentRetentionPeriodInDays=' + this.days.value); return false;">
	Keep incidents for <select name="days"><option value="0">ever</option><option value="7">1 week</option><option value="30">1 month</option>
	<option value="90">3 months</option><option value="180">6 months</option><option value="365">1 year</option></select> <button>Save</button></form>
<h2>By hand</h2>
<form onsubmit="post('ManualDeleteIncidentsServlet', 'operation=createTable&startDate=' + this.startDate.value + '&endDate=' + this.endDate.value); return false;">
	From <input name="startDate" type="date"> to <input name="endDate" type="date"> <button>List</button></form>
<div id="incidentTable"></div>
<button onclick="post('ManualDeleteIncidentsServlet', 'operation=delete&selectedDir=' + encodeURIComponent(Array.from(
		document.querySelectorAll('#incidentTable tbody input:checked')).map(function (c) { return c.value; }).join(',')));">Delete selected</button>
<p id="result"></p>
<script>
function post(url, body) {
	fetch(url, {method: 'POST', headers: {'Content-Type': 'application/x-www-form-urlencoded'}, body: body})
		.then(function (r) { return r.json(); }).then(function (json) {
			if (json.incidentTable) document.getElementById('incidentTable').innerHTML = json.incidentTable;
			document.getElementById('result').textContent = json.result || json.error || '';
		});
}
</script>
</body>
</html>
