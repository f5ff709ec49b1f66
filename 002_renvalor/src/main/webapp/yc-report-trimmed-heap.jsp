<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.entity.*, com.renvalor.ycrash.entity.heap.HDSub, com.renvalor.ycrash.orchestrator.ReportBuilder, com.renvalor.ycrash.report.HDSubHTMLBuilder" %>
<!DOCTYPE html>
<html>
<head><title>yCrash - Heap summary</title></head>
<body>
<jsp:include page="yc-header.jsp"/>
<% HDSub hdSub = ReportBuilder.doHDSubAnalysis(request).getHdSub(); %>
<h1>Heap summary</h1>
<% if (HDSubHTMLBuilder.isHDSubDataValid(hdSub)) { %>
<h2>Class histogram</h2><table border="1"><%= HDSubHTMLBuilder.buildHeapHistogram(hdSub.getHeapClassHistogram()) %></table>
<h2>System properties</h2><table border="1"><%= HDSubHTMLBuilder.buildSystemProperties(hdSub.getSystemProperties()) %></table>
<h2>JVM arguments</h2><table border="1"><%= HDSubHTMLBuilder.buildJVMArguments(hdSub.getFlags()) %></table>
<% } else { %><p>No Data Found</p><% } %>
</body>
</html>
