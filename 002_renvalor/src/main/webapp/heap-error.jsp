<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Heap dump analysis failed</title></head>
<body>
<h1>Sorry!</h1>
<%-- "error": the message the servlet set (request, else session) --%>
<p>${error}</p>
</body>
</html>
