package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.framework.api.APIServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.MonitoringToolsLoader;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.entity.action.ActionRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Alertmanager webhooks: {"alerts": [{"status", "labels": {"alertname", "instance"},
 * "annotations": {"summary", "description"}}]}. Each firing alert asks the agent on the host of
 * its "instance" label (else its "host" label) for a capture.
 */
public class PrometheusAlertSourceTransformer implements AlertSourceTransformer {

	private static final Logger s_logger = LogManager.getLogger(PrometheusAlertSourceTransformer.class);

	public static final String PROCESS_UNKNOWN = "PROCESS_UNKNOWN";
	public static final String RESOLVED = "resolved";

	/**
	 * A process id named in an alert text: "pid 1234", "pid=1234", "process id: 1234".
	 */
	private static final Pattern PROCESS_ID = Pattern.compile("\\b(?:pid|process id|processid)\\s*[:=#]?\\s*(\\d+)\\b", Pattern.CASE_INSENSITIVE);

	@Override
	public List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload) {
		try {
			String content = TextUtil.makeSingleLine(payload, Boolean.TRUE);
			if (!StringUtil.isValid(content)) {
				return new ArrayList<>(0);
			}
			return buildAlertRequests(request, new JSONObject(content).optJSONArray("alerts"));
		} catch (Exception e) {
			s_logger.error("Failed to build action api request for source prometheus " + ExceptionUtil.getDetails(e));
		}
		return new ArrayList<>(0);
	}

	/**
	 * One request for each alert of the array that is not resolved.
	 */
	public static List<ActionRequest> buildAlertRequests(HttpServletRequest request, JSONArray alerts) {
		List<ActionRequest> aRequests = new ArrayList<>();
		if (alerts == null) {
			return aRequests;
		}
		for (int i = 0; i < alerts.length(); i++) {
			JSONObject alert = alerts.getJSONObject(i);
			if (RESOLVED.equalsIgnoreCase(alert.optString("status"))) {
				continue;
			}
			JSONObject labels = alert.optJSONObject("labels") != null ? alert.getJSONObject("labels") : new JSONObject();
			JSONObject annotations = alert.optJSONObject("annotations") != null ? alert.getJSONObject("annotations") : new JSONObject();
			String instance = labels.optString("instance", labels.optString("host"));
			// "10.0.0.5:9100" gives "10.0.0.5"
			String host = instance.contains(":") ? instance.substring(0, instance.lastIndexOf(':')) : instance;
			aRequests.add(buildActionRequest(request, host, labels.optString("alertname"), annotations.optString("summary"),
					annotations.optString("description"), alert.optString("valueString")));
		}
		return aRequests;
	}

	/**
	 * A capture request to the agent on the host, for the process the texts name.
	 */
	public static ActionRequest buildActionRequest(HttpServletRequest request, String host, String text1, String text2, String text3, String text4) {
		ActionRequest aRequest = new ActionRequest();
		aRequest.setEndpoint(NewRelicAlertSourceTransformer.getEndPoint(host));
		aRequest.setKey(getKey(request));
		aRequest.setActions(Arrays.asList("capture " + getUniqueToken(text1, text2, text3, text4)));
		aRequest.setWaitFor(Boolean.FALSE);
		return aRequest;
	}

	/**
	 * @return the key the agent checks: the webhook's apiKey, else the apiKey of
	 *         monitoring-tools.json
	 */
	public static String getKey(HttpServletRequest request) {
		String apiKey = APIServlet.getAPIKey(request);
		if (StringUtil.isValid(apiKey)) {
			return apiKey;
		}
		return MonitoringToolsLoader.getAPIKey(MonitoringToolsLoader.getMonitoringConfigData());
	}

	/**
	 * @return the first process id that one of the alert texts names (see PROCESS_ID), in the
	 *         order given, else PROCESS_UNKNOWN
	 */
	public static String getUniqueToken(String text1, String text2, String text3, String text4) {
		for (String text : new String[] { text1, text2, text3, text4 }) {
			if (text == null) {
				continue;
			}
			Matcher matcher = PROCESS_ID.matcher(text);
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		return PROCESS_UNKNOWN;
	}
}
