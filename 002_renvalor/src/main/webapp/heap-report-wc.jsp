<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Heap dump report</title></head>
<body>
<%-- The report of the heap dump named by p: each section is asked from HDGetReportDataServlet, one after
     another (the first loads the dump into the session), and shown as the JSON it answers. --%>
<h1>Heap dump report</h1>
<div id="sections"></div>
<script>
var sections = ["filename", "problem", "overview", "leak-suspect", "top-consumer", "histogram", "dominator-tree",
	"gc-root", "d-class", "classloader", "direct-byte-buffer", "system-properties", "thread", "unreachable-object",
	"heap-statistics", "d-string", "d-object", "d-primitive-array", "i-collection", "i-object-array",
	"i-primitive-array", "object-header", "boxed-number", "finalization", "heap-settings"];
var p = new URLSearchParams(window.location.search).get("p") || "";
var box = document.getElementById("sections");
function show(i) {
	if (i >= sections.length) return;
	fetch("HDGetReportDataServlet/" + sections[i] + "?start=0&length=10&p=" + encodeURIComponent(p))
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
