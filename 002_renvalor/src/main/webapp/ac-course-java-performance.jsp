<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Java Performance course</title></head>
<body>
<h1>Java Performance course</h1>
<%-- the signed-in learner and the regional discount the price details put in the session --%>
<p>${user.email}</p>
<p>${parityDealsResponse}</p>
</body>
</html>
