<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.yccloud.servlet.YCCloudAddTeamMemberServlet" %>
<!DOCTYPE html>
<html>
<head><title>yCrash - Team invitation</title></head>
<body>
<%-- The invitation link of the e-mail (YCCloudInvitationAcceptedServlet): getMessage accepts it --%>
<% String message = YCCloudAddTeamMemberServlet.getMessage(request); %>
<%= message != null ? message : "<p>Set a password for your account, then open this link again to join the team.</p>" %>
<p><a href="yc-dashboard-calendar.jsp">Go to Dashboard</a></p>
</body>
</html>
