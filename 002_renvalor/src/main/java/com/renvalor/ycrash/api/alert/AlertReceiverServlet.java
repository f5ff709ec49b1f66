/*
 * Receives alert webhooks from monitoring tools over GET or POST, turns each payload into action
 * requests and answers with a JSON success or error body. The source query parameter selects a
 * transformer for that tool. The request body is read into memory, and the transformer builds a
 * list of ActionRequest objects from the request and that body. Outside test mode each request
 * goes to ActionAPIInvoker, and the first non-zero response code decides the reply. Any exception
 * is logged and answered with a fixed failure message.
 */
package com.renvalor.ycrash.api.alert;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.entity.action.ActionRequest;
import com.renvalor.ycrash.entity.action.ActionResponse;
import com.renvalor.ycrash.entity.alert.AlertSource;
import com.renvalor.ycrash.orchestrator.action.ActionAPIInvoker;
import com.renvalor.ycrash.orchestrator.alert.AlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.DynatraceAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.ELKAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.GrafanaAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.InstanaAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.NewRelicAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.NoOpAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.PrometheusAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.ZabbixAlertSourceTransformer;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertReceiverServlet extends HttpServlet {
	
	private static final Logger s_logger = LogManager.getLogger(AlertReceiverServlet.class);
	
	public static final String SOURCE = "source";
	/**
	 * Response code that marks an action as successful; the default response is also seeded with
	 * it.
	 */
	public static final int ZERO = 0;
	public static final String FAILED_TO_HANDLE = "Failed to handle request";
	/**
	 * Root element name passed to the response builder for both success and error replies.
	 */
	public static final String ALERT_XML_ROOT = "alertEventResponse";
	public static final String UNKNOWN_SOURCE = "Unknown source!";
	
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		doProcess(req, resp);
	}
	
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		doProcess(req, resp);
	}

	/**
	 * Both HTTP verbs land here, so the source is read the same way whether it arrives in the
	 * query string or a form body. Each exit writes a JSON reply through sendSuccessResponse or
	 * sendErrorResponse.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			String sourceParam = request.getParameter(SOURCE);
			s_logger.info("Source - " + sourceParam);
			if(!StringUtil.isValid(sourceParam)) {
				sendErrorResponse(response, "source parameter is missing");
				return;
			}
			// An unmatched source makes getTransformer throw. The caller then gets
			// FAILED_TO_HANDLE, not UNKNOWN_SOURCE, and the detail only reaches the log.
			AlertSource source = AlertSource.fromName(sourceParam);
			AlertSourceTransformer transformer = getTransformer(source);
			
			FileIdentifier fid = PayloadReaderOne.readPayload(request, PayloadReaderOne.Mode.READ_TO_MEMORY, false);

			s_logger.info("Webhook request payload: " + fid.getContent());
			List<ActionRequest> aRequests = transformer.buildActionRequest(request, fid.getContent());
			// Seeded with code zero, so an empty request list falls through the loop untouched and
			// ends in a success reply.
			ActionResponse aResponse = setDefaultResponse();
			
			// In test context no Action API call is made; the number of built requests is stored
			// in the TContext map under count instead.
			if (TContext.isTest()) {
				TContext.getTContext().put("count", aRequests.size() );
				sendSuccessResponse(response);
				return;
			}
			
			s_logger.info("Invoking Action API");
			
			s_logger.info("Total requests - " + aRequests.size());
			
			// Every request is invoked; aResponse keeps the first failed result, so any failure
			// decides the reply.
			for(ActionRequest aRequest : aRequests) {
				ActionResponse current = ActionAPIInvoker.invoke(aRequest);
				// Example with codes 0 then 5: the seed is replaced by the 0 result, and that is
				// replaced by the 5, so the reply is an error. With codes 5 then 0: the 5 replaces
				// the seed and is kept, so its message is sent.
				if(aResponse != null && aResponse.getCode() == ZERO) {
					aResponse = current;
				}
			}
			// Code zero counts as success. If an invoke returns null, the getMsg call below
			// throws and the catch sends the generic failure message.
			if(aResponse != null && aResponse.getCode() == ZERO) {
				sendSuccessResponse(response);
				return;
			}
			sendErrorResponse(response, aResponse.getMsg());
		}catch (Exception e) {
			s_logger.error(FAILED_TO_HANDLE + ExceptionUtil.getDetails(e));
			sendErrorResponse(response, FAILED_TO_HANDLE);
		}
	}
	
	/**
	 * A new transformer is created per call. APPD and DATADOG both get the no-op transformer, and
	 * null or any unlisted value throws IllegalStateException.
	 */
	private static AlertSourceTransformer getTransformer(AlertSource source) {
		if(source == null)
			throw new IllegalStateException(UNKNOWN_SOURCE);
		switch(source) {
		
		case APPD :
			return new NoOpAlertSourceTransformer();
		
		case DATADOG:
			return new NoOpAlertSourceTransformer();
			
		case PROMETHEUS:
			return new PrometheusAlertSourceTransformer();
		
		case GRAFANA:
			return new GrafanaAlertSourceTransformer();
			
		case NEW_RELIC:
			return new NewRelicAlertSourceTransformer();
		
		case ELK :
			return new ELKAlertSourceTransformer();
			
		case DYNATRACE :
			return new DynatraceAlertSourceTransformer();
		
		case INSTANA :
			return new InstanaAlertSourceTransformer();
			
		case ZABBIX :
			return new ZabbixAlertSourceTransformer();
		
		default:
			throw new IllegalStateException(UNKNOWN_SOURCE);
		}
	}
	
	/**
	 * Writes a JSON error body carrying reason. sendSuccessResponse uses the same builder with a
	 * null reason and the last flag set to true, which are the only differences between the two
	 * replies.
	 */
	public static void sendErrorResponse(HttpServletResponse response, String reason) {
		String content = (String) BaseAPIResponseBuilder.buildBaseErrorResponse(
				new BaseJSONResponse(),
				reason,
				null,
				AcceptType.JSON,
				ALERT_XML_ROOT,
				 false);

		s_logger.info("Response: " + content);
		HttpResponseUtil.writeResponse(response, content, AcceptType.JSON);
	}
	

	public static void sendSuccessResponse(HttpServletResponse response) {
		String content = (String) BaseAPIResponseBuilder.buildBaseErrorResponse(
				new BaseJSONResponse(),
				null,
				null,
				AcceptType.JSON,
				ALERT_XML_ROOT,
				 true);

		s_logger.info("Response: " + content);
		HttpResponseUtil.writeResponse(response, content, AcceptType.JSON);
	}
	
	
	/**
	 * Fresh response with code zero, the value that the loop and the final check compare against.
	 */
	private static ActionResponse setDefaultResponse() {
		ActionResponse aResponse = new ActionResponse();
		aResponse.setCode(ZERO);
		return aResponse;
	}
}
