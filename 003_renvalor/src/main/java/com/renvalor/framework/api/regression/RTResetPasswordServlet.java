/*
 * Looks up one fixed support account through UserDAO and returns its user id together with the
 * reset key stored for that user and for the app named by the request's "app" parameter. Both
 * values go back as a JSON string in the detail field of the response. An absent or mismatched
 * user gets its own message, and any exception is logged and turned into the generic failure
 * response.
 */
package com.renvalor.framework.api.regression;

import com.renvalor.dao.ResetPasswordKeyDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class RTResetPasswordServlet extends RTBaseAPIServlet {
	
	private static final Logger s_logger = LogManager.getLogger(RTResetPasswordServlet.class);
	
	public static final String SUCCESS_MSG = "Successfully retrive userId and resetKey.";
	public static final String FAILED_MSG = "Failed to retrive userId and resetKey.";


	@Override
	protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
		BaseJSONResponse baseResponse = new BaseJSONResponse();
		try {
			String emailId = "qa-tester@testing.example";
			s_logger.info("Support Email Id - " + emailId);
			User user = new UserDAO().selectByEmail(emailId);
			// The null check short-circuits before getEmail is called. The case-insensitive
			// comparison rejects a DAO result whose stored email differs from the one requested.
			if(user == null || !emailId.equalsIgnoreCase(user.getEmail())) {
				s_logger.error("User doesn't exist in DB.");
				return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, "Sorry! User doesn't exist.", "Sorry! User doesn't exist.", acceptType, xmlRootElement, Boolean.FALSE);
			}
			ResetPasswordKeyDAO resetKey = new ResetPasswordKeyDAO();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("userId", user.getUserId());
			// When the request has no "app" parameter this passes null on to selectByUserId
			// unchanged.
			jsonObj.put("resetKey", resetKey.selectByUserId(user.getUserId(),  request.getParameter("app")));
			String msg = "Congratulations! "+SUCCESS_MSG;
			// Success goes through the same builder; the trailing Boolean.TRUE marks it as
			// success, and the detail carries text such as {"userId":7,"resetKey":...}.
			return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, msg, jsonObj.toString(), acceptType, xmlRootElement, Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("FetchTestUserIdServlet:- Failed to fetch user ID "+ ExceptionUtil.getDetails(e));
		}
		// Reached only after an exception was caught above.
		return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, FAILED_MSG, FAILED_MSG, acceptType, xmlRootElement, Boolean.FALSE);
	}
}
