/*
 * Manages an organization's team members over HTTP and renders the team pages' HTML fragments. GET
 * and POST both go to doProcess, which reads the session "user" and dispatches on the "type"
 * parameter to add, update or delete; each action fills one shared Response that doProcess
 * serializes to JSON in its finally block. Before any add, update or delete touches UserDAO or
 * UserOrgDAO, isLoggedInUserAdminInOrg checks that the session user is an admin of the target org.
 * The other static helpers build markup: buildUserTable groups memberships by org name and calls
 * buildUserHTMLContent for each group, which uses getDisabledColor and getStatus per row, while
 * getMessage resolves an invitation link into status markup.
 */
package com.renvalor.yccloud.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.entity.UserInvitationType;
import com.renvalor.entity.UserOrg;
import com.renvalor.entity.UserType;
import com.renvalor.servlet.SignupServlet;
import com.renvalor.util.AESUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; the only shared state is the session attributes "user" and "org" and
 * the per-request Response passed into the action methods.
 */
public class YCCloudAddTeamMemberServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(YCCloudAddTeamMemberServlet.class);
    /**
     * Serves as the admin-flag key inside each add object and as the flat request parameter for
     * update.
     */
    public static final String IS_ADMIN = "isAdmin";
    public static final String ADD_MEMBER_FAILED_MSG = "Sorry! Failed to add team member.";
    public static final String FAILED_MSG = "Sorry! Failed to send request.";
    public static final String ADMIN_EMAIL_MSG = "Sorry! you are already part of team.";
    public static final String RQ_PARAM_NAME = "name";
    /**
     * Request parameter whose value must parse as a JSON array of member objects; it is used only
     * by the add action.
     */
    public static final String JSON_DATA = "jsonData";
    /**
     * Request parameter whose value selects the action in doProcess's switch.
     */
    public static final String TYPE = "type";
    public static final String SAME_EMAIL_MSG = "Sorry! Email Id is already present.";
    public static final String ADD = "add";
    public static final String UPDATE = "update";
    public static final String DELETE = "delete";
    public static final String REVOKE_ADMIN = "revoke-admin";
    public static final String CREATE = "create";
    /**
     * Read from each add object only to pass it into the invitation email; the org itself is
     * identified by ORG_ID.
     */
    public static final String TEAM_NAME = "teamName";
    public static final String ORG_ID = "orgId";
    /**
     * Shown when the viewer is the org's single admin and the row is their own, so editing or
     * deleting it would leave the org with no admin.
     */
    public static final String EDIT_DISABLED_BTN_TOOLTIP = "As you are the only admin you can not edit";
    public static final String DELETE_DISABLED_BTN_TOOLTIP = "As you are the only admin you can not delete";
    public static final String MEM_EDIT_DISABLED_BTN_TOOLTIP = "Only Admin can access";
    public static final String MEM_DELETE_DISABLED_BTN_TOOLTIP = "Only Admin can access";
    /**
     * Serves both as the parameter name and as the value it must carry for isUserSet to return
     * true.
     */
    public static final String IS_USER_PWD_SET = "isUs";
    /**
     * INVALID_NAME, INVALID_EMAILID and INVALID_TEAM_NAME are fragments that isInputValid joins
     * with ", "; the team-name text is reported when orgId is blank.
     */
    public static final String INVALID_NAME = "Please enter name";
    public static final String INVALID_EMAILID = "Please enter email address";
    public static final String INVALID_TEAM_NAME = "Please select team name";

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Exceptions escaping doProcess, such as a getWriter failure, are only logged here and are
        // not rethrown.
        try {
            doProcess(request, response);
        } catch (Exception ex) {
            s_logger.error("Failed to add team member: " + ExceptionUtil.getDetails(ex));
        }
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        try {
            doProcess(request, response);
        } catch (Exception ex) {
            s_logger.error("Failed to add team member: " + ExceptionUtil.getDetails(ex));
        }
    }

    /**
     * Processes both <code>GET</code> and <code>POST</code> requests and writes a JSON response.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Every branch below only mutates this object; the finally block writes it, so early
        // returns still produce a JSON body.
        Response res = new Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        // The date pattern applies to any Date fields Gson finds while serializing the Response.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();

        try {
            // Get user from session
            HttpSession session = request.getSession();
            // With no session user, the return still passes through finally, so the client gets
            // status false and ADD_MEMBER_FAILED_MSG whichever action was requested.
            User loggedInUser = (User) session.getAttribute("user");
            if (loggedInUser == null) {
                res.setStatus(Boolean.FALSE);
                res.setMessage(ADD_MEMBER_FAILED_MSG);
                return;
            }

            // A missing type makes the String switch throw NullPointerException, which the catch
            // below turns into FAILED_MSG.
            String type = request.getParameter(TYPE);

            //  switch statement on action
            switch (type) {
                case ADD:
                    YCCloudAddTeamMemberServlet.addTeamMember(loggedInUser, res, request);
                    break;
                case UPDATE:
                    YCCloudAddTeamMemberServlet.updateTeamMember(res, request);
                    break;
                case DELETE:
                    YCCloudAddTeamMemberServlet.deleteTeamMember(res, request);
                    break;
                // revoke-admin shares the default branch, so no action runs and the Response is
                // written exactly as constructed.
                case REVOKE_ADMIN:
                default:
                    break;
            }

        } catch (Exception e) {
            // Exceptions from the action methods are mostly caught inside them; this handler
            // covers failures in the session lookup and the switch itself.
            s_logger.error("Failed to add/update/delete team member: " + ExceptionUtil.getDetails(e));
            res.setStatus(Boolean.FALSE);
            res.setMessage(FAILED_MSG);
        } finally {
            // Runs after every return and catch, so exactly one JSON document is written per
            // request.
            out.print(gson.toJson(res));
            out.flush();
        }
    }

//        ---------------------methods--------------------------------    
    public static void addTeamMember(User loggedInUser, Response res, HttpServletRequest request) {
        // Members are processed in array order, and any validation failure returns immediately:
        // members inserted in earlier iterations stay inserted while res carries the later error.
        try {
            String jsonRequestParam = request.getParameter(JSON_DATA);
            JSONArray array = new JSONArray(jsonRequestParam);
            // loop over array
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String name = object.getString(RQ_PARAM_NAME);
                String emailId = object.getString("emailId");
                Boolean isAdmin = object.getBoolean(IS_ADMIN);
                String teamName = object.getString(TEAM_NAME);
                String orgId = object.getString(ORG_ID);

                // isInputValid writes its own combined message into res, so this branch only needs
                // to stop.
                boolean isInputValid = isInputValid(name, emailId, orgId, res);
                if (!isInputValid) {
                    return;
                }
                //Validate email address
                if (!SignupServlet.validateEmail(emailId)) {
                    // Format validity is checked before the corporate-domain rule, so a malformed
                    // address always gets the "not valid" message.
                    res.setStatus(Boolean.FALSE);
                    res.setMessage("Email address is not valid");
                    return;
                }
                //Only corporate email addresses are allowed
                if (!SignupServlet.isCorporateEmailId(emailId)) {
                    res.setStatus(Boolean.FALSE);
                    res.setMessage("Please enter your corporate email address");
                    return;
                }
                // The comparison ignores case, so inviting one's own address in different
                // capitalization is still rejected.
                if (emailId.equalsIgnoreCase(loggedInUser.getEmail())) {
                    res.setStatus(Boolean.FALSE);
                    res.setMessage(ADMIN_EMAIL_MSG);
                    return;
                }

                // The admin check runs per element, so one array may target several orgs and each
                // orgId is verified separately.
                if (!isLoggedInUserAdminInOrg(loggedInUser, Integer.parseInt(orgId))) {
                    res.setStatus(Boolean.FALSE);
                    res.setMessage(ADD_MEMBER_FAILED_MSG);
                    return;
                }

                // Validating same email id in same team
                List<UserOrg> userCloudOrgData = new UserOrgDAO().selectJoinedDataByUserEmail(Integer.parseInt(orgId), emailId);
                // Any existing membership row for this email in this org blocks the add, whatever
                // its invitation status.
                if (!userCloudOrgData.isEmpty()) {
                    res.setStatus(Boolean.FALSE);
                    res.setMessage(SAME_EMAIL_MSG);
                    return;
                }

                // Add User
                UserDAO userDAO = new UserDAO();
                User addUser = new User();
                // An existing account is reused as is; the submitted name and BASIC types are
                // applied only when no account has this email.
                User user = userDAO.selectByEmail(emailId);

                if (user == null) {
                    addUser.setName(name);
                    addUser.setEmail(emailId);
                    addUser.setUserType(UserType.BASIC);
                    addUser.setFtUserType(UserType.BASIC);
                    userDAO.insert(addUser);
                }

                // Reading by email again gives one path for new and existing accounts and supplies
                // the stored userId and password used below.
                user = userDAO.selectByEmail(emailId);
                // "t" is passed when the account already has a password and "f" otherwise, so the
                // invitation link can tell the two cases apart.
                String isUsrSet = "f";

                if (StringUtil.isValid(user.getPassword())) {
                    isUsrSet = "t";
                }

                // Add UserOrg
                UserOrgDAO userCloudOrgDAO = new UserOrgDAO();
                // A membership starts as SENT; getMessage later switches it to ACCEPTED when the
                // link is followed by a user with a password.
                userCloudOrgDAO.insert(user.getUserId(), Integer.parseInt(orgId), isAdmin, UserInvitationType.SENT.toString());

                // Send Email
                YCCloudInvitationAcceptedServlet.sendInvitationLink(user.getEmail(), user.getName(), user.getUserId(), request, loggedInUser.getEmail(), Integer.parseInt(orgId), isUsrSet, teamName);
                // Status is set to true after each member, but a later failing member overwrites
                // it with false.
                res.setStatus(Boolean.TRUE);
            }
        } catch (Exception ex) {
            // Exceptions from DAO calls or the invitation email also end the loop, leaving earlier
            // members inserted.
            s_logger.error("Failed to add team member: " + ExceptionUtil.getDetails(ex));
            res.setStatus(Boolean.FALSE);
            res.setMessage(FAILED_MSG);
        }
    }

    /**
     * Reads flat request parameters rather than JSON; isAdmin goes through Boolean.parseBoolean,
     * so any value other than "true" in any case, including a missing one, makes the member a
     * non-admin.
     */
    public static void updateTeamMember(Response res, HttpServletRequest request) {
        try {
            String name = request.getParameter(RQ_PARAM_NAME);
            String emailId = request.getParameter("emailId");
            String isAdmin = request.getParameter(IS_ADMIN);
            String orgId = request.getParameter(ORG_ID);

            if (!StringUtil.isValid(name)) {
                res.setStatus(Boolean.FALSE);
                res.setMessage("Name is not valid");
                return;
            }

            // Only emailId and orgId are checked here because the name was already checked above
            // with its own message.
            boolean updateInputValid = updateDeleteInputValid(emailId, orgId, UPDATE, res);
            if (!updateInputValid) {
                return;
            }
            // The session user is read again because updateTeamMember does not receive it from
            // doProcess.
            User loggedInUser = (User) request.getSession().getAttribute("user");
            // The conditions short-circuit in order: null user, then admin rights in the org, then
            // an existing membership of the target email in that org; any failure yields
            // FAILED_MSG.
            if (loggedInUser == null || !isLoggedInUserAdminInOrg(loggedInUser, Integer.parseInt(orgId))
                    || new UserOrgDAO().selectJoinedDataByUserEmail(Integer.parseInt(orgId), emailId).isEmpty()) {
                res.setStatus(Boolean.FALSE);
                res.setMessage(FAILED_MSG);
                return;
            }

            // updating name in user table
            UserDAO userDAO = new UserDAO();
            // The name is stored on the user record, so it changes everywhere the user appears,
            // while the admin flag below is scoped to orgId.
            User user = userDAO.selectByEmail(emailId);
            userDAO.updateNameByUserId(name, user.getUserId());

            // updating admin in userOrg table
            UserOrgDAO userCloudOrgDAO = new UserOrgDAO();
            userCloudOrgDAO.updateAdminByUserId(Boolean.parseBoolean(isAdmin), user.getUserId(), Integer.parseInt(orgId));
            res.setStatus(Boolean.TRUE);

        } catch (Exception ex) {
            s_logger.error("Failed to update team: " + ExceptionUtil.getDetails(ex));
            res.setStatus(Boolean.FALSE);
            res.setMessage(FAILED_MSG);
        }
    }

    /**
     * Unlike update, no check confirms that the email has a membership in the org before the
     * delete is attempted.
     */
    public static void deleteTeamMember(Response res, HttpServletRequest request) {
        try {
            String emailId = request.getParameter("emailId");
            String orgId = request.getParameter(ORG_ID);

            // Uses DELETE as the verb, so a blank field yields "Sorry failed to delete member.".
            boolean deleteInputValid = updateDeleteInputValid(emailId, orgId, DELETE, res);
            if (!deleteInputValid) {
                return;
            }
            User loggedInUser = (User) request.getSession().getAttribute("user");
            if (loggedInUser == null || !isLoggedInUserAdminInOrg(loggedInUser, Integer.parseInt(orgId))) {
                res.setStatus(Boolean.FALSE);
                res.setMessage(FAILED_MSG);
                return;
            }
            UserDAO userDAO = new UserDAO();
            // An email with no account leaves user null; the NullPointerException on the next call
            // is caught and reported as FAILED_MSG.
            User user = userDAO.selectByEmail(emailId);
            UserOrgDAO userCloudOrgDAO = new UserOrgDAO();
            // Only the membership row is removed; the user record itself remains.
            userCloudOrgDAO.deleteByUserIdOrgId(user.getUserId(), Integer.parseInt(orgId));
            res.setStatus(Boolean.TRUE);
        } catch (Exception ex) {
            s_logger.error("Failed to delete team: " + ExceptionUtil.getDetails(ex));
            res.setStatus(Boolean.FALSE);
            res.setMessage(FAILED_MSG);
        }
    }

    /**
     * Collects every missing field rather than stopping at the first; for a blank name and orgId
     * with a valid email the message is "Please enter name, Please select team name".
     */
    public static boolean isInputValid(String name, String emailId, String orgId, Response res) {
        String errText;
        StringBuilder builder = new StringBuilder();

        if (!StringUtil.isValid(name)) {
            String noName = INVALID_NAME;
            builder.append(noName);
        }
        if (!StringUtil.isValid(emailId)) {
            String noEmail = INVALID_EMAILID;
            builder.append(builder.length() > 0 ? ", " + noEmail : noEmail);
        }
        if (!StringUtil.isValid(orgId)) {
            String noTeamName = INVALID_TEAM_NAME;
            builder.append(builder.length() > 0 ? ", " + noTeamName : noTeamName);
        }
        errText = builder.toString();
        // A non-empty builder is the sole failure signal; the Boolean constants are unboxed to the
        // primitive return type.
        if (StringUtil.isValid(errText)) {
            res.setMessage(errText);
            res.setStatus(Boolean.FALSE);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Both messages use the same text, so when emailId and orgId are both blank for a delete the
     * result is "Sorry failed to delete member., Sorry failed to delete member.".
     */
    public static boolean updateDeleteInputValid(String emailId, String orgId, String type, Response res) {
        String errText;
        StringBuilder builder = new StringBuilder();
        if (!StringUtil.isValid(emailId)) {
            String noEmail = "Sorry failed to " + type + " member.";
            builder.append(builder.length() > 0 ? ", " + noEmail : noEmail);
        }
        if (!StringUtil.isValid(orgId)) {
            String noTeamName = "Sorry failed to " + type + " member.";
            builder.append(builder.length() > 0 ? ", " + noTeamName : noTeamName);
        }
        errText = builder.toString();
        if (StringUtil.isValid(errText)) {
            res.setMessage(errText);
            res.setStatus(Boolean.FALSE);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Returns "" with no session user; if an exception occurs mid-loop, the markup of orgs already
     * appended is still returned.
     */
    public static String buildUserTable(HttpServletRequest request) {
        StringBuilder builder = new StringBuilder();
        try {
            // Get user from session
            HttpSession session = request.getSession();
            User loggedInUser = (User) session.getAttribute("user");
            if (loggedInUser == null) {
                return "";
            }

            // Rows are grouped by org name so that each org renders as one table; groupingBy uses
            // a HashMap, so the order of tables is unspecified.
            List<UserOrg> userCloudOrgData = new UserOrgDAO().selectJoinedDataByUserOrg(loggedInUser.getUserId());
            Map<String, List<UserOrg>> inputMap = userCloudOrgData.stream().collect(Collectors.groupingBy(UserOrg::getOrgName));

            for (Map.Entry<String, List<UserOrg>> hm : inputMap.entrySet()) {
                String orgName = hm.getKey();
                // Org names containing "--main-" are skipped and produce no table.
                if (orgName.contains("--main-")) {
                    continue;
                }

                List<UserOrg> userOrgList = hm.getValue();
                builder.append(buildUserHTMLContent(userOrgList, orgName, request, loggedInUser));
            }

        } catch (Exception ex) {
            s_logger.error("Failed to build user table" + ExceptionUtil.getDetails(ex));
        }
        return builder.toString();
    }

    /**
     * Expects a non-empty list whose rows share one org, with names shaped like "prefix--Display";
     * an empty list or a name without "--" throws to the caller.
     */
    public static String buildUserHTMLContent(List<UserOrg> userOrgList, String orgName, HttpServletRequest request, User loggedInUser) throws NumberFormatException, Exception {
        StringBuilder builder = new StringBuilder();
        // Keeps only the segment after the first "--", e.g. "12--Sales" becomes "Sales", which is
        // then escaped for HTML.
        orgName = SecurityUtil.forHtmlContent(orgName.split("--")[1]);
        // Admin rights are checked against the first row's orgId, which stands for the whole
        // group.
        boolean isloggedInUserAdmin = isLoggedInUserAdminInOrg(loggedInUser, userOrgList.get(0).getOrgId());
        // Counts admin rows of every invitation status, and this count drives the single-admin
        // rule below.
        long adminCount = userOrgList.stream().filter(UserOrg::isYCAdmin).count();

        // ------------------------------------------------heading of table----------------------------------------//
        builder
                .append("<div class=\"row\">")
                .append("   <div class=\"outer-heading-container\">")
                .append("   <div class=\"left\">")
                .append("       <h3 class=\"outer-heading\">" + orgName + "</h3>")
                .append("   </div>")
                .append("   <div class=\"actions\">")
                .append("   <div class=\"action-container\">")
                .append("   <button class=\"hyperlink link-action link-small link-revoke-access\">")
                .append("   <span class=\"icon-container\"><svg class=\"fill\" width=\"18\" height=\"16\"><use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-revoke\"></use></svg></span>")
                .append("   Revoke My Admin Access</button>")
                .append("   </div>")
                .append("   <span class=\"tooltip\" role=\"tooltip\">Resend Invitation</span>")
                .append("   <div class=\"action-container\">")
                .append("   <button class=\"hyperlink link-action link-small link-delete-team\">")
                .append("   <span class=\"icon-container\"><svg class=\"fill\" width=\"16\" height=\"16\"><use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-delete\"></use></svg></span>")
                .append("   Delete Team</button>")
                .append("   </div>")
                .append("   </div>")
                .append("   </div>")
                .append("   <div class=\"box\">")
                .append("<div class=\"my-team-table\">")
                .append(" <table class=\"table black-header admin-table\">")
                .append("<thead>")
                .append("<tr>")
                .append("<th class=\"heading\">Name</th>")
                .append("<th class=\"heading\">Email</th>")
                .append("<th class=\"heading\">Role</th>")
                .append("<th class=\"heading\">Actions</th>")
                .append("<th class=\"heading\">Invitation Status</th>")
                .append("</tr>")
                .append("</thead>")
                .append("<tbody id=\"user_data\">");

        // ----------------------------------body of table------------------------------------------//
        for (UserOrg userOrg : userOrgList) {
            // Role is derived from the admin flag alone and is also written into data attributes
            // for the edit button.
            String role = userOrg.isYCAdmin() ? "Admin" : "Member";
            String name = userOrg.getName();
            // Names longer than 10 characters are cut, e.g. a 14-character name becomes its first
            // 10 characters plus "...", and the full name is kept for the tooltip.
            name = userOrg.getName().length() > 10 ? userOrg.getName().substring(0, 10) + "..." : name;
            // SENT rows get the grey class on their name, email and role cells; other statuses get
            // none.
            String disabledColor = getDisabledColor(userOrg.getInvitationStatus());
            // Computed per row from the row's own org name and passed into the resend button's
            // data.
            String teamName = SecurityUtil.forHtmlContent(userOrg.getOrgName().split("--")[1]);

            builder
                    .append("<tr class=\"pagination_data\">")
                    .append("<td class=\"" + disabledColor + "\">")
                    .append("<p class=\"cell-heading\">Name</p>")
                    .append("<div class=\"cell-content\">");
            // Branches on the untruncated length, matching the truncation rule above.
            if (userOrg.getName().length() > 10) {
                builder.append("<span class=\"tooltip-trigger\" aria-describedby=\"tooltip\">" + SecurityUtil.forHtmlContent(name) + "</span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\">" + SecurityUtil.forHtmlContent(userOrg.getName()) + "</span>");
            } else {
                builder.append("<span>" + SecurityUtil.forHtmlContent(name) + "</span>");
            }
            builder
                    .append("</div></td>")
                    .append("<td class=\"" + disabledColor + "\">")
                    .append("<p class=\"cell-heading\">Email</p>")
                    .append("<div class=\"cell-content\">" + userOrg.getEmail() + "</div>")
                    .append("</td>")
                    .append("<td class=\"" + disabledColor + "\">")
                    .append("<p class=\"cell-heading\">Role</p>")
                    .append("<div class=\"cell-content\" data-user-role=" + role + ">" + role + "</div>")
                    .append("</td>");

            // Pending rows (any status other than ACCEPTED and "n/a") get resend and cancel
            // controls; accepted and "n/a" rows get edit and delete controls.
            if (!userOrg.getInvitationStatus().equals(UserInvitationType.ACCEPTED.toString()) && !userOrg.getInvitationStatus().equals("n/a")) {
                String status = getStatus(userOrg.getInvitationStatus(), request, userOrg.getEmail(), userOrg.getOrgId(), isloggedInUserAdmin, teamName);

                builder.append("<td>")
                        .append("<p class=\"cell-heading\">Actions</p>")
                        .append("<div class=\"cell-content\">")
                        .append("<div class=\"buttons-container\">")
                        .append(status)
                        .append("</div></div></td>");

                builder.append("<td>")
                        .append("<p class=\"cell-heading\">Invitation Status\n</p>")
                        .append("<div class=\"cell-content\">")
                        .append(userOrg.getInvitationStatus())
                        .append("</div></td></tr>");
            } else {
                // Buttons start enabled with no tooltip; the two rules below may disable them.
                boolean isDisabled = false;
                boolean tooltipTrigger = false;
                String editTooltip = null;
                String deleteTooltip = null;

                // Non-admins see both buttons disabled with the admin-only tooltip.
                if (!isloggedInUserAdmin) {
                    isDisabled = true;
                    tooltipTrigger = true;
                    editTooltip = MEM_EDIT_DISABLED_BTN_TOOLTIP;
                    deleteTooltip = MEM_DELETE_DISABLED_BTN_TOOLTIP;
                }

                // The two conditions exclude each other, so at most one rule applies; this one
                // disables the sole admin's own row so the org cannot lose its last admin.
                if (isloggedInUserAdmin && adminCount == 1 && userOrg.getUserId() == loggedInUser.getUserId()) {
                    isDisabled = true;
                    tooltipTrigger = true;
                    editTooltip = EDIT_DISABLED_BTN_TOOLTIP;
                    deleteTooltip = DELETE_DISABLED_BTN_TOOLTIP;
                }

                // Tooltip spans are emitted only when a rule set their text, so enabled buttons
                // have none.
                String editTooltipSpan = StringUtil.isValid(editTooltip) ? "<span class=\"tooltip\" role=\"tooltip\">" + editTooltip + "</span>" : "";
                String DelTooltipSpan = StringUtil.isValid(deleteTooltip) ? "<span class=\"tooltip\" role=\"tooltip\">" + deleteTooltip + "</span>" : "";

                // Enabled buttons carry the row's name, email, role and orgId in data attributes,
                // while disabled ones carry only the disabled attribute.
                builder.append("<td>")
                        .append("<p class=\"cell-heading\">Actions</p>")
                        .append("<div class=\"cell-content\">")
                        .append("<div class=\"buttons-container\">")
                        .append("<div class=\"button-container")
                        .append((tooltipTrigger ? " tooltip-trigger" : "") + "\"")
                        .append((tooltipTrigger ? " aria-describedby=\"tooltip\"" : "") + ">")
                        .append("<button class=\"btn-user-action btn-edit\"")
                        .append(isDisabled ? " disabled>"
                                : " data-edit-username=\"" + SecurityUtil.forHtmlContent(userOrg.getName()) + "\" data-edit-usermail=\"" + userOrg.getEmail()
                                + "\" data-edit-userrole=\"" + role + "\" data-edit-userteam=\"" + userOrg.getOrgId() + "\">"
                                )
                        .append("</button></div>")
                        .append(editTooltipSpan)
                        .append("<div class=\"button-container")
                        .append((tooltipTrigger ? " tooltip-trigger" : "") + "\"")
                        .append((tooltipTrigger ? " aria-describedby=\"tooltip\"" : "") + ">")
                        .append("<button class=\"btn-user-action btn-delete\"")
                        .append(isDisabled ? " disabled>"
                                : " data-delete-usermail=\"" + userOrg.getEmail() + "\" data-delete-userteam=\"" + userOrg.getOrgId() + "\">")
                        .append("</button></div>")
                        .append(DelTooltipSpan)
                        .append("</div></div></td><td>")
                        .append("<p class=\"cell-heading\">Invitation Status</p>")
                        .append("<div class=\"cell-content\">" + userOrg.getInvitationStatus() + "</div>")
                        .append("</td></tr>");
            }
        }
        // Spaces in the already-escaped org name become underscores in the pagination id, e.g.
        // "Sales Team" gives pagination_team_Sales_Team.
        builder
                .append(" </tbody>")
                .append("</table>")
                .append("</div></div>")
                .append("<div class=\"content-pagination\">")
                .append("<div id=\"pagination_team_" + orgName.replaceAll(" ", "_") + "\" class=\"pagination\"></div>")
                .append("</div></div>");

        return builder.toString();
    }

    /**
     * Null-safe, with an exact-case comparison, whereas getStatus compares the same status without
     * regard to case.
     */
    public static String getDisabledColor(String invitationStatus) {
        if (invitationStatus != null && invitationStatus.equals(UserInvitationType.SENT.toString())) {
            return "grey";
        }
        return "";
    }

    /**
     * Active resend and cancel buttons appear only when the status is SENT (ignoring case) and the
     * viewer is an admin; every other case returns both buttons disabled with the admin-only
     * tooltip.
     */
    public static String getStatus(String invitationStatus, HttpServletRequest request, String email, int orgId, boolean isloggedInUserAdmin, String teamName) {
        if (!invitationStatus.equalsIgnoreCase(UserInvitationType.SENT.toString()) || !isloggedInUserAdmin) {
            return "<div class=\"button-container tooltip-trigger\" aria-describedby=\"tooltip\">"
                    + "<button class=\"btn-user-action btn-resend-invite\" disabled>"
                    + "</button></div>"
                    + "<span class=\"tooltip\" role=\"tooltip\">" + "Only Admin can access" + "</span>"
                    + "<div class=\"button-container tooltip-trigger\" aria-describedby=\"tooltip\">"
                    + "<button class=\"btn-user-action btn-cancel-invite\" disabled>"
                    + "</button></div>"
                    + "<span class=\"tooltip\" role=\"tooltip\">" + "Only Admin can access" + "</span>";
        } else {
            return "<div class=\"button-container tooltip-trigger\" aria-describedby=\"tooltip\">"
                    + "<button class=\"btn-user-action btn-resend-invite\" data-resend-usermail=\"" + email
                    + "\" data-resend-userteam=\"" + orgId + "\"" + " data-resend-userteamname=\"" + teamName
                    + "\"></button></div>"
                    + "<span class=\"tooltip\" role=\"tooltip\">" + "Resend Invitation" + "</span>" //Resend-tooltip
                    + "<div class=\"button-container tooltip-trigger\" aria-describedby=\"tooltip\">"
                    + "<button class=\"btn-user-action btn-cancel-invite\" data-cancel-usermail=\"" + email
                    + "\" data-cancel-userteam=\"" + orgId + "\"></button></div>"
                    + "<span class=\"tooltip\" role=\"tooltip\">" + "Cancel Invitation" + "</span>"; //Cancel-tooltip
        }
    }

    /**
     * Returns false for enterprise, hosted-enterprise and trial offerings, with no session user,
     * with exactly one org, or on error; it returns true for zero orgs as well as for two or more.
     */
    public static boolean isDefaultOrg(HttpServletRequest request) {
        try {
            if (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() || AppOffering.isTrial()) {
                return Boolean.FALSE;
            }
            // Get user from session
            HttpSession session = request.getSession();
            User loggedInUser = (User) session.getAttribute("user");
            if (loggedInUser == null) {
                return Boolean.FALSE;
            }

            List<Org> orgData = new UserOrgDAO().selectAllJoinedDataByUserId(loggedInUser.getUserId());
            // Only size exactly 1 counts as the single-org case, so an empty list falls through to
            // true.
            if (orgData.size() == 1) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        } catch (Exception ex) {
            s_logger.error("Failed to build admin user" + ExceptionUtil.getDetails(ex));
        }
        return Boolean.FALSE;
    }

    /**
     * True when the session user is an admin in at least one org, unlike isLoggedInUserAdminInOrg,
     * which checks one specific org.
     */
    public static boolean isAdmin(HttpServletRequest request) {
        try {
            // Get user from session
            HttpSession session = request.getSession();
            User adminUser = (User) session.getAttribute("user");
            if (adminUser == null) {
                return Boolean.FALSE;
            }
            UserOrg userCloudOrgData = new UserOrgDAO().selectByAdmin(adminUser.getUserId(), Boolean.TRUE);
            if (userCloudOrgData != null) { //Is Admin
                return Boolean.TRUE;
            }
        } catch (Exception ex) {
            s_logger.error("Failed to build admin user" + ExceptionUtil.getDetails(ex));
        }
        return Boolean.FALSE;
    }

    /**
     * DAO errors and a null user both end in the catch and return false, so callers treat any
     * failure as "not admin" and deny the action.
     */
    public static boolean isLoggedInUserAdminInOrg(User adminUser, int orgId) {
        try {
            UserOrg userCloudOrgData = new UserOrgDAO().selectByAdminForSpecificOrg(adminUser.getUserId(), orgId, Boolean.TRUE);
            if (userCloudOrgData != null) { //Is Admin
                return Boolean.TRUE;
            }
        } catch (Exception ex) {
            s_logger.error("Failed to check whether loggedin user is admin in " + orgId + " - " + ExceptionUtil.getDetails(ex));
        }
        return Boolean.FALSE;
    }

    /**
     * Returns the display segment of the session org's name; it returns "" when there is no org,
     * when the name contains "--main", or on error, because orgName starts as "".
     */
    public static String buildDashboardName(HttpServletRequest request) {
        String orgName = "";
        try {
            // Get org from session
            HttpSession session = request.getSession();
            Org orgUser = (Org) session.getAttribute("org");
            if (orgUser == null) {
                return "";
            }
            // The marker checked here is "--main", broader than the "--main-" that buildUserTable
            // skips.
            if (orgUser.getOrgName().contains("--main")) {
                return "";
            }
            orgName = orgUser.getOrgName().split("--")[1];
        } catch (Exception ex) {
            s_logger.error("Failed to build dashboard name: " + ExceptionUtil.getDetails(ex));
        }
        return orgName;
    }

    /* Checks whether the "isUs" request parameter carries the value "isUs".
    */
    public static boolean isUserSet(HttpServletRequest request) {
        String param = request.getParameter(IS_USER_PWD_SET);
        // The comparison ignores case, and an absent or blank parameter gives false.
        if (StringUtil.isValid(param) && param.equalsIgnoreCase(IS_USER_PWD_SET)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Resolves an invitation link into markup: no membership gives "Invite Cancelled", an already
     * accepted invite with isUs gives "already accepted", a user with a password is accepted now,
     * a user without one gets null, and any exception gives "Unexpected Error".
     */
    public static String getMessage(HttpServletRequest request) throws NumberFormatException, Exception {
        try {
            String idParam = request.getParameter("id");
            // Each id arrives Base64-encoded and AES-encrypted and must decrypt to an integer; a
            // missing or altered value throws and ends in the Unexpected Error markup.
            int userId = Integer.valueOf(AESUtil.decrypt(CodecUtil.base64Decode(idParam),
                    "AES_SECRET_KEY_PLACEHOLDER"));
            String orgIdParam = request.getParameter("orgId");
            int orgId = Integer.valueOf(AESUtil.decrypt(CodecUtil.base64Decode(orgIdParam),
                    "AES_SECRET_KEY_PLACEHOLDER"));
            Org dbOrgData = new UserOrgDAO().selectJoinedDataByUserIdOrgId(userId, orgId);
            // A null result means the membership row is gone, which is shown to the user as a
            // cancelled invitation.
            if (dbOrgData == null) {
                return "<div class=\"status-box\">"
                        + "<div class=\"img-container\">"
                        + "\t<img src=\"assets/yc-images/img-status1.svg\" alt=\"Invite Cancelled\">"
                        + "</div>"
                        + "\t<h1 class=\"heading\">Invite Cancelled</h1>"
                        + "\t<p class=\"sub-heading\">Your team invitation has cancelled by an admin</p>"
                        + "</div>";
            }

            // Without the isUs flag, an already accepted member with a password skips this branch
            // and re-runs the status update and postVerification below.
            if (isUserSet(request) && dbOrgData.getUserOrg().getInvitationStatus().equalsIgnoreCase(UserInvitationType.ACCEPTED.toString())) {
                StringBuilder builder = new StringBuilder();
                String message = "<div id=\"success-message\">"
                        + "\t\t\t<img src=\"assets/ycc/images/cancel-invitation.png\" alt=\"Image\" class=\"center\">"
                        + "\t\t\t\t<h2 class=\"font-48 txt-center m-b-20\">Invitation Accepted!</h2>"
                        + "\t\t\t\t  <p class=\"font-25 txt-center\">Your have already accepted Invitation</p>"
                        + "\t\t\t</div>";
                builder.append(message);
                return builder.toString();
            }

            User user = new UserDAO().select(userId);
            // Null is returned only for accounts with no password, which keeps that case apart
            // from every HTML outcome.
            if (StringUtil.isValid(user.getPassword())) {
                // The status is written before postVerification runs; if postVerification throws,
                // the membership stays ACCEPTED while the Unexpected Error markup is returned.
                new UserOrgDAO().updateInvitationStatusByUserIdOrgId(UserInvitationType.ACCEPTED.toString(), user.getUserId(), orgId);
                YCCloudAccountVerificationServlet.postVerification(user, orgId, request);
                return "<div id=\"success-message\" class=\"txt-center\">"
                        + "\t<img src=\"assets/ycc/images/cancel-invitation.png\" alt=\"Image\" class=\"center\">"
                        + "\t\t<h2 class=\"font-48 txt-center m-b-20\">Invitation Accepted!</h2>"
                        + "\t\t\t<button class=\"btn btn-green\" onclick=\"goToDashBoard();\">Go to Dashboard</button>"
                        + "</div>";
            } else {
                return null;
            }
        } catch (Exception ex) {
            s_logger.error("Failed to get message " + ExceptionUtil.getDetails(ex));
        }
        // Reached only after an exception, since every path through the try block returns.
        return "<div class=\"status-box\">"
                + "<div class=\"img-container\">"
                + "\t<img src=\"assets/yc-images/img-status2.svg\" alt=\"Unexpected Error\">"
                + "</div>"
                + "\t<h1 class=\"heading\">Unexpected Error</h1>"
                + "\t<p class=\"sub-heading\">Your team invitation link is not working please reach out your admin</p>"
                + "</div>";
    }

}
