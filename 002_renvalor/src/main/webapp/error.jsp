<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Error</title></head>
<body>
<h1>Sorry!</h1>
<%-- "error": the message the servlet set (request, else session); "message": the JSON answer of yCrash Answers --%>
<p>${error}</p>
<p>${message}</p>
</body>
</html>
