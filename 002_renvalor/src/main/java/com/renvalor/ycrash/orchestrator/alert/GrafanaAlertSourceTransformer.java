/*
 * Reads a Grafana alert webhook by joining the payload lines and parsing them as JSON. Its alerts
 * array is handed to PrometheusAlertSourceTransformer.buildAlertRequests, which builds the
 * requests.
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
 * Grafana alerting webhooks carry the Alertmanager "alerts" array (with "valueString"), read as
 * the Prometheus ones are.
 */
public class GrafanaAlertSourceTransformer implements AlertSourceTransformer {

	private static final Logger s_logger = LogManager.getLogger(GrafanaAlertSourceTransformer.class);

	@Override
	public List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload) {
		try {
			String content = TextUtil.makeSingleLine(payload, Boolean.TRUE);
			if (StringUtil.isValid(content)) {
				// optJSONArray yields null when alerts is missing or not an array, and that null
				// is passed on as is.
				return PrometheusAlertSourceTransformer.buildAlertRequests(request, new JSONObject(content).optJSONArray("alerts"));
			}
		} catch (Exception e) {
			s_logger.error("Failed to build action api request for source grafana " + ExceptionUtil.getDetails(e));
		}
		// Reached on a blank payload or after a logged failure; both give an empty list.
		return new ArrayList<>(0);
	}
}
