<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>yCrash - Error</title></head>
<body>
<jsp:include page="yc-header.jsp"/>
<h1>Sorry!</h1>
<%-- "error": the message the servlet or filter set (request, else session) --%>
<p>${error}</p>
</body>
</html>
