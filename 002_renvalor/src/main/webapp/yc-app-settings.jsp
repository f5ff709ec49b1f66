<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.report.AppSettingsHTMLBuilder" %>
<!DOCTYPE html>
<html>
<head><title>yCrash - App settings</title></head>
<body>
<jsp:include page="yc-header.jsp"/>
<h1>Thresholds of the org's apps</h1>
<%= AppSettingsHTMLBuilder.buildAppTableRows(request) %>
</body>
</html>
