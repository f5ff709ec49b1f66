/*
 * Turns one Dynatrace problem notification into capture requests. The payload lines are joined and
 * parsed as JSON, and each chosen host is handed, with the problem's title, details, impacted
 * entity and tags, to PrometheusAlertSourceTransformer.buildActionRequest. Any failure is logged,
 * and the requests built before it are still returned.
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
 * Dynatrace problem notifications: {"State", "ProblemTitle", "ProblemDetailsText",
 * "ImpactedEntity", "ImpactedEntities": [{"type", "name"}], "Tags"}. Each impacted entity of type
 * HOST (else the impacted entity) gets a capture request, unless the problem is resolved.
 */
public class DynatraceAlertSourceTransformer implements AlertSourceTransformer {

	private static final Logger s_logger = LogManager.getLogger(DynatraceAlertSourceTransformer.class);

	@Override
	public List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload) {
		List<ActionRequest> aRequests = new ArrayList<>();
		try {
			String content = TextUtil.makeSingleLine(payload, Boolean.TRUE);
			if (!StringUtil.isValid(content)) {
				return aRequests;
			}
			JSONObject json = new JSONObject(content);
			// optString gives an empty string when State is absent, so a notification without
			// State is treated as open.
			if ("RESOLVED".equalsIgnoreCase(json.optString("State"))) {
				return aRequests;
			}
			List<String> hosts = new ArrayList<>();
			JSONArray entities = json.optJSONArray("ImpactedEntities");
			// The null check sits in the loop condition, so a payload without ImpactedEntities
			// falls straight through to the fallback below.
			for (int i = 0; entities != null && i < entities.length(); i++) {
				JSONObject entity = entities.getJSONObject(i);
				if ("HOST".equalsIgnoreCase(entity.optString("type"))) {
					hosts.add(entity.optString("name"));
				}
			}
			// With no HOST entity, the single ImpactedEntity is used; if that field is missing
			// too, an empty host name is passed on.
			if (hosts.isEmpty()) {
				hosts.add(json.optString("ImpactedEntity"));
			}
			for (String host : hosts) {
				aRequests.add(PrometheusAlertSourceTransformer.buildActionRequest(request, host, json.optString("ProblemTitle"),
						json.optString("ProblemDetailsText"), json.optString("ImpactedEntity"), json.optString("Tags")));
			}
		} catch (Exception e) {
			s_logger.error("Failed to build action api request for source dynatrace " + ExceptionUtil.getDetails(e));
		}
		return aRequests;
	}
}
