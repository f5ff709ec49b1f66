/*
 * Looks up the same fixed support account as the reset-password servlet. It returns the trial_id
 * of the trial row for that user and for the product named by the request's "app" parameter, as
 * {"trialId": n}. selectByUserId runs the query over a JDBCConnector connection and turns any
 * failure into an IllegalStateException, which analyze catches and answers with FAILED_MSG.
 */
package com.renvalor.framework.api.regression;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class RTTrialInstructionServlet extends RTBaseAPIServlet {
	
	private static final Logger s_logger = LogManager.getLogger(RTTrialInstructionServlet.class);
	
	public static final String SUCCESS_MSG = "Successfully retrive trial Id.";
	public static final String FAILED_MSG = "Failed to retrive trial Id.";

	/**
	 *
	 * @param filePath The absolute path of the file
	 * @param fileName File name
	 * @param dumpLines Content (dump lines) of the file
	 * @param request The HttpServletRequest object
	 * @param authData The authentication credentials of the user sent by the application
	 * @param origin Origin header, or referer header, whatever is available.
	 * @return Resulting object
	 * @throws Exception If something goes wrong
	 */
	@Override
	protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
		BaseJSONResponse baseResponse = new BaseJSONResponse();
		try {
			String emailId = "qa-tester@testing.example";
			s_logger.info("Support Email Id - " + emailId);
			User user = new UserDAO().selectByEmail(emailId);
			if(user == null || !emailId.equalsIgnoreCase(user.getEmail())) {
				s_logger.error("User doesn't exist in DB.");
				return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, "Sorry! User doesn't exist.", "Sorry! User doesn't exist.", acceptType, xmlRootElement, Boolean.FALSE);
			}
			JSONObject jsonObj = new JSONObject();
			// With no "app" parameter, null is bound as the product. "product = NULL" matches no
			// row, so the lookup fails and the failure response is returned.
			jsonObj.put("trialId", selectByUserId(user.getUserId(), request.getParameter("app")));
			String msg = "Congratulations! "+SUCCESS_MSG;
			return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, msg, jsonObj.toString(), acceptType, xmlRootElement, Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("RTTrialInstructionServlet:- Failed to fetch trial ID "+ ExceptionUtil.getDetails(e));
		}
		return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, FAILED_MSG, FAILED_MSG, acceptType, xmlRootElement, Boolean.FALSE);
	}
	
	/**
	 * Selects every column, but only trial_id is read. When several rows match, the first one the
	 * database returns is used.
	 */
	private static String SELECT_TRIAL_ID_SQL_BY_USER_ID = "SELECT * FROM trial WHERE user_id = ? AND product = ?";
	public int selectByUserId(int userID,String product) {
		// try-with-resources closes the statement and then the connection, and closing the
		// statement also closes its ResultSet.
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(SELECT_TRIAL_ID_SQL_BY_USER_ID)){
				statement.setInt(1, userID);
				statement.setString(2, product);
				ResultSet resultSet = statement.executeQuery();
				// The boolean from next() is not checked. With no matching row, getInt throws an
				// SQLException, which the catch below turns into an IllegalStateException.
				resultSet.next();
				int trialId = resultSet.getInt("trial_id");
				return trialId;
			} 
		} catch (Exception e) {
			// Details of the original exception reach only the log; the caller sees the generic
			// message.
			s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve trialId");
		}
	}
}
