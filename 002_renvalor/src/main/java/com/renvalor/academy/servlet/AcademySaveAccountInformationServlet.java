/*
 * Saves the account details posted as JSON from the academy signup flow. An email with no stored
 * user gets a new BASIC user. An existing email is accepted only when it belongs to the signed-in
 * session user, whose profile is then updated. Either path may call postOperation, which creates
 * an org, a storage folder, a user-org link and a threshold row for the user. The JSON Response is
 * written in the finally block, so early returns and caught failures still send a reply.
 */
package com.renvalor.academy.servlet;

import com.google.gson.Gson;
import com.renvalor.academy.dao.AcademyCourseDAO;
import com.renvalor.academy.dao.AcademyPaymentDAO;
import com.renvalor.academy.entity.AcademyCourseData;
import com.renvalor.academy.entity.AcademyPaymentData;
import com.renvalor.academy.entity.PaymentStatus;
import com.renvalor.dao.OrgDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.entity.UserOrg;
import com.renvalor.entity.UserType;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StorageWriter;
import com.renvalor.util.StringUtil;
import com.renvalor.yccloud.servlet.YCCloudAccountVerificationServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AcademySaveAccountInformationServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(AcademySaveAccountInformationServlet.class);
	public static final String FAILED_ACC_INFO = "Sorry! Failed to save account information.";
	public static final String ALREADY_EXISTS = "Sorry! It looks like you already have an account with us.";
	public static final String ALREADY_PAID = "It looks like you have already paid for this course.";

	/**
	 * GET and POST both delegate to doProcess; anything that escapes it is only logged, with no
	 * reply written here.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		try {
			doProcess(request, response);
		}
		catch (Exception e){
			s_logger.error("Failed to store account informatin - " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		try {
			doProcess(request, response);
		}
		catch (Exception e){
			s_logger.error("Failed to store account informatin - " + ExceptionUtil.getDetails(e));
		}
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        Response res = new Response();
        // The writer is obtained before the try so that the finally block can always print the
        // Response, including after the early returns below.
        PrintWriter out = response.getWriter();
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");

		Gson gson = new Gson();

		try {
			String body = AcademyPaymentIntentServlet.readRequestBody(request);
			// An empty or invalid body sends status false with FAILED_ACC_INFO; the return still
			// passes through finally.
			if (!StringUtil.isValid(body)){
				s_logger.info("Invalid request body." + FAILED_ACC_INFO);
				res.setStatus(Boolean.FALSE);
                res.setMessage(FAILED_ACC_INFO);
				return;
			}

			User userRequest = new Gson().fromJson(body, User.class);

            // Validate the client input.
			if (!StringUtil.isValid(userRequest.getName())){
				throw new IllegalStateException("Sorry! Name is not valid.");
			}
			if (!StringUtil.isValid(userRequest.getEmail())){
				throw new IllegalStateException("Sorry! Email id is not valid.");
			}

			UserDAO dao = new UserDAO();
            User userData = dao.selectByEmail(userRequest.getEmail());

            // If the user already exists and is signed in, then update the name, password and phone number
            if (userData != null){
				User signedInUser = (User) request.getSession().getAttribute("user");
				// Only the session user with the same id may edit an existing email's account.
				// Anyone else, signed in or not, gets ALREADY_EXISTS and a "modal" redirect hint.
				if (signedInUser == null || signedInUser.getUserId() != userData.getUserId()){
					s_logger.info("Account already exists - " + userData.getEmail());
					res.setStatus(Boolean.FALSE);
					res.setMessage(ALREADY_EXISTS);
					res.setRedirectTo("modal");
					return;
				}
				// A blank password in the request keeps the stored one, so a user can change name
				// or phone without resending it.
				String password = (StringUtil.isValid(userRequest.getPassword())) ? userRequest.getPassword() : userData.getPassword();
				dao.updateNamePasswordPhoneByUserId(userRequest.getName(), password, userRequest.getPhoneNum(), userData.getUserId());

				// Reloaded so that the later steps see the values just written.
				userData = dao.select(userData.getUserId());
				List<UserOrg> userOrgs = new UserOrgDAO().selectByUserId(userData.getUserId());
				// A user with no org membership is provisioned one now; otherwise verification
				// runs against the last visited org.
				if (userOrgs.size() == 0){
					postOperation(userData, request);
				}
				else{
					YCCloudAccountVerificationServlet.postVerification(userData, userData.getLastVisitedOrgId(), request);
				}

				List<AcademyCourseData> courseList = new AcademyCourseDAO().selectAll();
				// Only the first course returned by selectAll is checked. An empty course list
				// throws here, and the catch turns that into the generic error.
				AcademyPaymentData paymentData = new AcademyPaymentDAO().selectActivePayment(userData.getUserId(), courseList.get(0).getCourseId(),
						PaymentStatus.SUCCEEDED.getStatus(), Boolean.TRUE);
				// The profile update above has already been committed by the time ALREADY_PAID is
				// returned.
				if (paymentData != null){
					s_logger.info("Account already exists - " + userData.getEmail());
					res.setStatus(Boolean.FALSE);
					res.setMessage(ALREADY_PAID);
	                res.setRedirectTo("modal");
					return;
                }

                res.setStatus(Boolean.TRUE);
				return;
			}

			// New users start as BASIC in all three user-type fields.
			userRequest.setUserType(UserType.BASIC);
			userRequest.setFtUserType(UserType.BASIC);
			userRequest.setHhUserType(UserType.BASIC);
			dao.insert(userRequest);

			// Re-read by email to obtain the stored user, including its id, which postOperation
			// needs for the user-org link.
			userData = dao.selectByEmail(userRequest.getEmail());
			postOperation(userData, request);
			res.setStatus(Boolean.TRUE);
		}
		catch (Exception e){
			s_logger.error("Failed to store account informatin - " + ExceptionUtil.getDetails(e));
            res.setStatus(Boolean.FALSE);
            res.setMessage(SignupServletInternal.GENERIC_ERROR);
		}
		finally {
            out.print(gson.toJson(res));
            out.flush();
		}
	}

	private static void postOperation(User user, HttpServletRequest request){

		try {

			String orgName = CloudUtil.getOrgName(user.getEmail());
			OrgDAO orgDao = new OrgDAO();
			String dbOrgName = orgDao.selectLatestOrgName(CloudUtil.buildQuery(orgName));

			StringBuilder builder = new StringBuilder();
			// When the database holds a latest org name matching the query,
			// CloudUtil.reBuildOrgName derives the new name from it. Otherwise "-1" is appended;
			// for example, "acme" becomes "acme-1".
			orgName = StringUtil.isValid(dbOrgName) ? CloudUtil.reBuildOrgName(orgName, dbOrgName) : builder.append(orgName).append("-").append(1).toString();

			int orgId = orgDao.insert(orgName, 10, 100);
			String folderName = CloudUtil.getFolderName(orgId);
			StorageWriter storageWriter = StorageUtil.getWriter();

			boolean isFolderCreated = storageWriter.createEmptyFolder(folderName, StorageConfigurations.yccBucketName());
			// A failed folder creation is only logged, and provisioning continues with the org
			// that was already inserted.
			if (!isFolderCreated){
				s_logger.info("Failed to create folder in S3 bucket. FolderName - " + folderName + ", orgId - " + orgId);
			}
			UserOrgDAO userOrgDAO = new UserOrgDAO();
			userOrgDAO.insert(user.getUserId(), orgId, Boolean.TRUE, "n/a");
			// Verification here uses the newly created org id rather than a last visited org.
			YCCloudAccountVerificationServlet.postVerification(user, orgId, request);

			YCThresholdDAO ycThresholdDAO = new YCThresholdDAO();
			ycThresholdDAO.insert(orgId, null, "9.0", "90.0", "90.0", "90.0", "90.0", false);
		}
		catch (Exception e){
			s_logger.error("Failed to store post sign up data  - " + ExceptionUtil.getDetails(e));
			// Rethrown so that doProcess reports the generic error. Rows inserted before the
			// failure are not undone in this method.
			throw new IllegalStateException(e);
		}
    }
}
