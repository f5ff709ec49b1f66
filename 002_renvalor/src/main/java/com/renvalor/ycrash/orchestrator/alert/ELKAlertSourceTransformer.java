/*
 * Turns one Kibana webhook body into at most one capture request. The lines are joined and parsed
 * as JSON, and a host address is picked. That address goes, with the rule name, context message,
 * context reason and top-level message, to PrometheusAlertSourceTransformer.buildActionRequest.
 * There is no state check, so any parsable body yields a request; failures are logged and give an
 * empty list.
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kibana webhook connector bodies in the Elastic Common Schema: {"host": {"ip", "name"}, "rule":
 * {"name"}, "context": {"message", "reason"}, "message"}; "host.ip" may be an array, whose first
 * address is taken. One capture request to the agent on that host.
 */
public class ELKAlertSourceTransformer implements AlertSourceTransformer {

	private static final Logger s_logger = LogManager.getLogger(ELKAlertSourceTransformer.class);

	@Override
	public List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload) {
		List<ActionRequest> aRequests = new ArrayList<>();
		try {
			String content = TextUtil.makeSingleLine(payload, Boolean.TRUE);
			if (!StringUtil.isValid(content)) {
				return aRequests;
			}
			JSONObject json = new JSONObject(content);
			// Missing host, rule or context objects become empty JSONObjects, so the later
			// optString calls yield empty strings instead of throwing.
			JSONObject host = json.optJSONObject("host") != null ? json.getJSONObject("host") : new JSONObject();
			JSONArray ips = host.optJSONArray("ip");
			// An ip array gives its first entry, or an empty string when the array is empty.
			// Otherwise a plain ip value is used, and host.name only when ip is absent.
			String ip = ips != null ? ips.optString(0) : host.optString("ip", host.optString("name"));
			JSONObject rule = json.optJSONObject("rule") != null ? json.getJSONObject("rule") : new JSONObject();
			JSONObject context = json.optJSONObject("context") != null ? json.getJSONObject("context") : new JSONObject();
			aRequests.add(PrometheusAlertSourceTransformer.buildActionRequest(request, ip, rule.optString("name"), context.optString("message"),
					context.optString("reason"), json.optString("message")));
		} catch (Exception e) {
			s_logger.error("Failed to build action api request for source elk " + ExceptionUtil.getDetails(e));
		}
		return aRequests;
	}
}
