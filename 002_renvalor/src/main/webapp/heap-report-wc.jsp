<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Heap dump report</title></head>
<body>
<%-- The report of the heap dump named by p (or by the incident parameters with isWCReport=true): each section is
     asked from HDGetReportDataServlet with this page's parameters, one after another, and shown as the JSON it
     answers. d-string drops the dump the session holds, so the performance sections come first and the
     troubleshooting sections leave the dump loaded for the drill-downs. --%>
<h1>Heap dump report</h1>
<div id="sections"></div>
<script>
var sections = ["filename", "d-string", "heap-statistics", "d-object", "d-primitive-array", "i-collection",
	"i-object-array", "i-primitive-array", "object-header", "boxed-number", "finalization", "heap-settings",
	"problem", "overview", "leak-suspect", "top-consumer", "histogram?isRootNode=true&groupBy=BY_CLASS",
	"dominator-tree?isRootNode=true", "gc-root?type=root", "d-class?type=class", "classloader?type=class",
	"direct-byte-buffer", "system-properties", "thread", "unreachable-object"];
var query = window.location.search.replace(/^\?/, "");
var box = document.getElementById("sections");
function show(i) {
	if (i >= sections.length) return;
	var section = sections[i].split("?");
	fetch("HDGetReportDataServlet/" + section[0] + "?start=0&length=10&" + (section[1] ? section[1] + "&" : "") + query)
		.then(function (r) { return r.text(); })
		.then(function (text) {
			var h = document.createElement("h2");
			h.textContent = sections[i];
			var pre = document.createElement("pre");
			try { text = JSON.stringify(JSON.parse(text), null, 1); } catch (e) { }
			pre.textContent = text;
			box.appendChild(h);
			box.appendChild(pre);
			show(i + 1);
		});
}
show(0);
</script>
</body>
</html>
