/*
 * Turns a Zabbix alert payload into at most one action request. buildActionRequest joins the
 * payload lines into a single line, parses it as JSON and passes it to buildRequest. buildRequest
 * builds the endpoint from host_ip using the NewRelic helper, takes the key from the Prometheus
 * helper, and sets one "capture <token>" action from the alert text fields. Any failure leaves the
 * caller with an empty list.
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

public class ZabbixAlertSourceTransformer implements AlertSourceTransformer {
    private static final Logger s_logger = LogManager.getLogger(ZabbixAlertSourceTransformer.class);

    @Override
    public List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload) {
        List<ActionRequest> aRequests = new ArrayList<>(0);
        try {
            // An empty payload, blank joined content, malformed JSON or an exception from
            // buildRequest all return the empty list created above.
            if (payload.size() == 0) {
                return aRequests;
            }
            String content = TextUtil.makeSingleLine(payload, Boolean.TRUE);
            s_logger.info("Zabbix JSON Payload in single line - "+content);
            if (!StringUtil.isValid(content)) {
                return aRequests;
            }

            JSONObject payloadJSON = new JSONObject(content);
            s_logger.info("JSON Payload - "+payloadJSON);

            aRequests = buildRequest(request, payloadJSON);

        } catch (Exception e) {
            s_logger.error("Failed to build action api request for source zabbix "+ExceptionUtil.getDetails(e));
        }
        return aRequests;
    }

    public List<ActionRequest> buildRequest(HttpServletRequest request, JSONObject payloadJSON) {
        List<ActionRequest> aRequests = new ArrayList<>();
        try {
            // A JSON object with no keys yields an empty list, not a request.
            if (payloadJSON.length()==0) {
                return aRequests;
            }

            ActionRequest aRequest = new ActionRequest();

            // When host_ip is absent, the empty string from getIP is passed to getEndPoint
            // unchanged.
            String ipAddr = getIP(payloadJSON);
            s_logger.info("IP Address for action API - "+ipAddr);

            String endpoint = NewRelicAlertSourceTransformer.getEndPoint(ipAddr);
            s_logger.info("Endpoint built for action API - "+endpoint);

            String key = PrometheusAlertSourceTransformer.getKey(request);
            s_logger.info("APIKey built for action API");

            List<String> tokens = getTokens(payloadJSON);

            aRequest.setEndpoint(endpoint);
            aRequest.setKey(key);
            aRequest.setActions(tokens);
            // The request is always built with waitFor set to false.
            aRequest.setWaitFor(Boolean.FALSE);
            aRequests.add(aRequest);
            return aRequests;
        } catch (Exception e) {
            s_logger.error("Failed to build the action api request - "+ExceptionUtil.getDetails(e));
            // The original exception is logged here and replaced with an IllegalStateException,
            // which buildActionRequest catches.
            throw new IllegalStateException("Failed to handle request");
        }
    }

    public static String getIP(JSONObject payloadJSON) {
        return payloadJSON.has("host_ip") ? payloadJSON.getString("host_ip") : "";
    }

    /**
     * Always returns exactly one action: "capture PROCESS_UNKNOWN" for a null payload or on any
     * error, otherwise "capture " followed by the token derived from the four text fields.
     */
    public static List<String> getTokens(JSONObject payloadJSON) {
        List<String> tokens = new ArrayList<>();
        try {
            if (payloadJSON==null) {
                tokens.add("capture PROCESS_UNKNOWN");
                return tokens;
            }
            // A field that is absent stays an empty string, so the token is still computed from
            // the fields that are present.
            String alertMessage = "";
            String alertSubject = "";
            String eventName = "";
            String triggerDesc = "";

            if (payloadJSON.has("alert_message")) {
                alertMessage = payloadJSON.getString("alert_message");
            }

            if (payloadJSON.has("alert_subject")) {
                alertSubject = payloadJSON.getString("alert_subject");
            }

            if (payloadJSON.has("event_name")) {
                eventName = payloadJSON.getString("event_name");
            }

            if (payloadJSON.has("trigger_description")) {
                triggerDesc = payloadJSON.getString("trigger_description");
            }

            // All four fields are lowercased before the token lookup, so "Java Heap" and "java
            // heap" give the same token.
            String token = PrometheusAlertSourceTransformer.getUniqueToken(alertMessage.toLowerCase(), alertSubject.toLowerCase(), eventName.toLowerCase(), triggerDesc.toLowerCase());

            tokens.add("capture "+token);
        } catch (Exception e) {
            s_logger.error("Failed to build the Action API URL - "+ExceptionUtil.getDetails(e));
            tokens.add("capture PROCESS_UNKNOWN");
        }

        return tokens;
    }

}
