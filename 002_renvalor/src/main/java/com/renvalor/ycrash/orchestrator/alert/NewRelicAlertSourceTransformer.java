package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.entity.monitoringtool.MonitoringToolsConfigData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.MonitoringToolsLoader;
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
 * New Relic webhooks: {"condition_name", "details", "policy_name", "current_state", "targets":
 * [{"name"}]} (or a workflow's "title" and "impactedEntities": [names]). Each target host's agent
 * is asked for a capture, unless the incident is closed.
 */
public class NewRelicAlertSourceTransformer implements AlertSourceTransformer {

	private static final Logger s_logger = LogManager.getLogger(NewRelicAlertSourceTransformer.class);

	/**
	 * The path of the agent's action endpoint.
	 */
	public static final String ACTION_PATH = "/action";

	@Override
	public List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload) {
		List<ActionRequest> aRequests = new ArrayList<>();
		try {
			String content = TextUtil.makeSingleLine(payload, Boolean.TRUE);
			if (!StringUtil.isValid(content)) {
				return aRequests;
			}
			JSONObject json = new JSONObject(content);
			if ("closed".equalsIgnoreCase(json.optString("current_state", json.optString("state")))) {
				return aRequests;
			}
			List<String> hosts = new ArrayList<>();
			JSONArray targets = json.optJSONArray("targets");
			for (int i = 0; targets != null && i < targets.length(); i++) {
				hosts.add(targets.getJSONObject(i).optString("name"));
			}
			JSONArray entities = json.optJSONArray("impactedEntities");
			for (int i = 0; entities != null && i < entities.length(); i++) {
				hosts.add(entities.optString(i));
			}
			for (String host : hosts) {
				aRequests.add(PrometheusAlertSourceTransformer.buildActionRequest(request, host, json.optString("condition_name"),
						json.optString("title"), json.optString("details"), json.optString("policy_name")));
			}
		} catch (Exception e) {
			s_logger.error("Failed to build action api request for source newrelic " + ExceptionUtil.getDetails(e));
		}
		return aRequests;
	}

	/**
	 * @return the action endpoint of the agent on the host, at the agent port and protocol of
	 *         monitoring-tools.json (default https, 8085)
	 */
	public static String getEndPoint(String ip) {
		MonitoringToolsConfigData config = MonitoringToolsLoader.getMonitoringConfigData();
		return MonitoringToolsLoader.getActionAPIProtocol(config) + "://" + ip + ":" + MonitoringToolsLoader.getAgentPort(config) + ACTION_PATH;
	}
}
