package com.renvalor.ycrash.orchestrator.action;

import com.google.gson.Gson;
import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.action.ActionRequest;
import com.renvalor.ycrash.entity.action.ActionResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Posts an action request to the agent's action endpoint as JSON ({"key", "actions", "waitFor"}).
 */
public class ActionAPIInvoker {

	private static final Logger s_logger = LogManager.getLogger(ActionAPIInvoker.class);

	public static final int FAILED = -1;

	/**
	 * @return the agent's JSON answer ({"code", "msg"}); an empty answer counts as success (code
	 *         0); a failed call gives code FAILED with the reason in msg
	 */
	public static ActionResponse invoke(ActionRequest request) {
		ActionResponse response = null;
		try {
			String body = new Gson().toJson(request);
			String answer = HTTPConnector.postRequest(request.getEndpoint(), body, "application/json");
			if (StringUtil.isValid(answer)) {
				response = new Gson().fromJson(answer, ActionResponse.class);
			}
			if (response == null) {
				response = new ActionResponse();
			}
		} catch (Exception e) {
			s_logger.error("Failed to invoke the action API at " + request.getEndpoint() + " - " + ExceptionUtil.getDetails(e));
			response = new ActionResponse();
			response.setCode(FAILED);
			response.setMsg("Failed to invoke the action API: " + e.getMessage());
		}
		return response;
	}
}
