<%@ page contentType="text/html; charset=UTF-8" %>
<%
	// The message the servlet left in the request or session (it may hold links).
	Object error = request.getAttribute("error");
	if (error == null) {
		error = session.getAttribute("error");
	}
%>
<!DOCTYPE html>
<html>
<head><title>GC log analysis failed</title></head>
<body>
<h2>GC log analysis failed</h2>
<p><%= error != null ? error : "Sorry, Failed to handle your request" %></p>
</body>
</html>
