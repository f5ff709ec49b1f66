<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Heap dump analysis in progress</title></head>
<body>
<%-- Waits (TrackHDAnalysisServlet) until the incident's heap report is stored, then opens it with this page's
     parameters: the report page for isWCReport=true, else the incident's stored report. --%>
<p id="status">The heap dump is being analysed. This page opens the report when it is ready.</p>
<script>
var query = window.location.search.replace(/^\?/, "");
fetch("TrackHDAnalysisServlet?" + query)
	.then(function (r) { return r.text(); })
	.then(function (text) {
		if (text === "fileFound") {
			window.location = (/(^|&)isWCReport=true/.test(query) ? "heap-report-wc.jsp?" : "yc-load-report-hd?") + query;
		} else {
			document.getElementById("status").textContent = "The heap dump report is not available: " + text;
		}
	});
</script>
</body>
</html>
