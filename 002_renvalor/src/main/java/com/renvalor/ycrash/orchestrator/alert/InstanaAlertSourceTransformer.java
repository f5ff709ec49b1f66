/*
 * Turns one Instana alert webhook into at most one capture request. The payload lines are joined
 * and parsed as JSON. The host, text, suggestion, entity label and tags then go to
 * PrometheusAlertSourceTransformer.buildActionRequest.
 */
package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.entity.action.ActionRequest;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Instana alert webhooks: {"issue": {"state", "text", "suggestion", "fqdn", "entityLabel",
 * "tags"}}. The agent on the issue's host ("fqdn", else "entityLabel") gets a capture request,
 * unless the issue has ended.
 */
public class InstanaAlertSourceTransformer implements AlertSourceTransformer {

	private static final Logger s_logger = LogManager.getLogger(InstanaAlertSourceTransformer.class);

	@Override
	public List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload) {
		List<ActionRequest> aRequests = new ArrayList<>();
		try {
			String content = TextUtil.makeSingleLine(payload, Boolean.TRUE);
			if (!StringUtil.isValid(content)) {
				return aRequests;
			}
			JSONObject issue = new JSONObject(content).optJSONObject("issue");
			// A body without an issue object, or one whose state is CLOSED in any letter case,
			// gives no request. A missing state reads as empty and counts as open.
			if (issue == null || "CLOSED".equalsIgnoreCase(issue.optString("state"))) {
				return aRequests;
			}
			// fqdn is preferred as the host; entityLabel is used only when fqdn is absent, and it
			// is also passed on as the entity.
			aRequests.add(PrometheusAlertSourceTransformer.buildActionRequest(request, issue.optString("fqdn", issue.optString("entityLabel")),
					issue.optString("text"), issue.optString("suggestion"), issue.optString("entityLabel"), issue.optString("tags")));
		} catch (Exception e) {
			// Parse failures are logged and end with the empty list.
			s_logger.error("Failed to build action api request for source instana " + ExceptionUtil.getDetails(e));
		}
		return aRequests;
	}
}
