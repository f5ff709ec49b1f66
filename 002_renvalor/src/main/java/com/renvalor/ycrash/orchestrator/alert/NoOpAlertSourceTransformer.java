package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.ycrash.entity.action.ActionRequest;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * For sources that are accepted but not acted upon: no action request.
 */
public class NoOpAlertSourceTransformer implements AlertSourceTransformer {

	@Override
	public List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload) {
		return new ArrayList<>(0);
	}
}
