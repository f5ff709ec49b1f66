<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>yCrash - Compare incidents</title></head>
<body>
<jsp:include page="yc-header.jsp"/>
<h1>Compare incidents</h1>
<%-- Two date pickers from dashboard-calendar (page = the picker's id); a day shows its incidents, one is picked from each --%>
<form onsubmit="loadPickers(); return false;">Year <input id="year" size="4"> Month <input id="month" size="2"> <button>Show</button></form>
<% for (String id : new String[] { "first", "second" }) { %>
<h2>Incident <%= id %>: <a id="<%= id %>-url"></a></h2>
<table border="1"><tbody id="<%= id %>"></tbody></table>
<% } %>
<script>
function loadPickers() {
	['first', 'second'].forEach(function (id) {
		fetch('dashboard-calendar?page=' + id + '&year=' + document.getElementById('year').value + '&month='
				+ document.getElementById('month').value).then(function (r) { return r.json(); }).then(function (json) {
			document.getElementById(id).innerHTML = json.calendar;
		});
	});
}
function showURL(event, day, id) {
	var list = document.getElementById(id + '-incidents-hover' + day);
	list.style.display = list.style.display === 'block' ? 'none' : 'block';
}
function setURL(url, id) {
	var link = document.getElementById(id + '-url');
	link.href = url;
	link.textContent = url;
}
loadPickers();
</script>
</body>
</html>
