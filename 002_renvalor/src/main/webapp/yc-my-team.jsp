<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.dao.UserOrgDAO, com.renvalor.entity.*, com.renvalor.util.SecurityUtil, com.renvalor.yccloud.servlet.YCCloudAddTeamMemberServlet" %>
<!DOCTYPE html>
<html>
<head><title>yCrash - My team</title></head>
<body>
<jsp:include page="yc-header.jsp"/>
<h1>My teams</h1>
<% User user = (User) session.getAttribute("user"); %>
<%-- The forms post to yc-team and yc-add-team, which answer JSON {status, message} --%>
<form method="post" action="yc-team"><input type="hidden" name="type" value="create-team">
	New team <input name="name"> <button>Create</button></form>
<% if (user != null) { %>
<form method="post" action="yc-team"><input type="hidden" name="type" value="switchCalenderDashboard">
	Dashboard of <select name="orgId"><% for (Org org : new UserOrgDAO().selectAllJoinedDataByUserId(user.getUserId())) { %>
	<option value="<%= org.getOrgId() %>"><%= SecurityUtil.forHtmlContent(org.getOrgName()) %></option><% } %></select> <button>Switch</button></form>
<% } %>
<form method="post" action="yc-add-team" onsubmit="this.jsonData.value = JSON.stringify([{name: this.memberName.value,
		emailId: this.emailId.value, isAdmin: this.isAdmin.checked, teamName: this.teamName.value, orgId: this.orgId.value}]);">
	<input type="hidden" name="type" value="add"><input type="hidden" name="jsonData">
	Add member: name <input name="memberName"> e-mail <input name="emailId"> admin <input type="checkbox" name="isAdmin">
	team <input name="teamName"> team id <input name="orgId" size="4"> <button>Invite</button></form>
<form method="post" action="yc-add-team">Update member: <select name="type"><option>update</option><option>delete</option></select>
	name <input name="name"> e-mail <input name="emailId"> admin <select name="isAdmin"><option>false</option><option>true</option></select>
	team id <input name="orgId" size="4"> <button>Send</button></form>
<%= YCCloudAddTeamMemberServlet.buildUserTable(request) %>
</body>
</html>
