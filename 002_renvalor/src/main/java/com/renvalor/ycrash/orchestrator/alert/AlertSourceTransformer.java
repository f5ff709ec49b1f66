package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.ycrash.entity.action.ActionRequest;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads a monitoring tool's alert webhook into requests to the agents' action endpoints.
 */
public interface AlertSourceTransformer {

	/**
	 * @param payload the webhook body, as lines
	 * @return one request for each agent to act; empty when the payload asks for none
	 */
	List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload);
}
