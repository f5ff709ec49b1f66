/*
 * Builds error responses: the overloads fill a fresh BaseJSONResponse with a fault and an incident
 * id and serialize it in the requested format.
 */
package com.renvalor.framework.api;

import com.google.gson.Gson;
import com.renvalor.entity.Pair;
import com.renvalor.framework.api.entity.Fault;
import com.renvalor.util.BaseUserErrorUtil;

import org.json.JSONObject;
import org.json.XML;

public class BaseAPIResponseBuilder {

	public static Object buildBaseErrorResponse(BaseJSONResponse response, String reason, String details,
			AcceptType acceptType, String xmlRootElement, Boolean isSuccess) {

		Fault fault = new Fault(reason, details);
		response.setResponseId(BaseUserErrorUtil.getIncidentId());
		response.setFault(fault);
		response.setIsSuccess(isSuccess);

		// The return type depends on the format: OBJECT gives a Pair of the object and its Gson
		// JSON, XML converts the getters via org.json under xmlRootElement, and JSON or anything
		// else gives a Gson string.
		switch (acceptType) {
		case OBJECT:
			String json0 = new Gson().toJson(response);
			return new Pair<BaseJSONResponse, String>(response, json0);

		case XML:
			JSONObject obj = new JSONObject(response);
			return XML.toString(obj, xmlRootElement);

		case JSON:
		default:
			Gson gson = new Gson();
			return gson.toJson(response);
		}
	}

	public static Object buildErrorResponse(Throwable e, String reason, AcceptType acceptType, String xmlRootElement) {
		String details = (e != null) ? e.getMessage() : null;
		return buildErrorResponse(reason, details, acceptType, xmlRootElement);
	}

	public static Object buildErrorResponse(String reason, AcceptType acceptType, String xmlRootElement) {
		return buildErrorResponse(reason, null, acceptType, xmlRootElement);
	}

	public static Object buildErrorResponse(String reason, String details, AcceptType acceptType,
			String xmlRootElement) {
		// isSuccess is passed as null, and Gson omits null fields by default, so JSON errors carry
		// no isSuccess key.
		return buildBaseErrorResponse(new BaseJSONResponse(), reason, details, acceptType, xmlRootElement, null);
	}

}
