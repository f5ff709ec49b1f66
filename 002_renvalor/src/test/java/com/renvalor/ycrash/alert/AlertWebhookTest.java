/*
 * Starts a local HTTP server that stands in for the agent. uploadDir points at a temp directory
 * holding the monitoring-tools config with that server's port, so capture requests from
 * AlertReceiverServlet reach it. Each test posts a webhook through Spring mock request objects,
 * then checks the servlet's JSON reply and what the server recorded. The recorded list and the
 * agent's reply are shared static state, reset before each test. The uploadDir property and the
 * loader are restored after all tests.
 */
package com.renvalor.ycrash.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.util.MonitoringToolsLoader;
import com.renvalor.ycrash.api.alert.AlertReceiverServlet;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Alert webhooks reach the agent's action endpoint, here a stand-in on this machine (the agent
 * port and protocol come from monitoring-tools.json) that records what it is sent.
 */
public class AlertWebhookTest {

	@TempDir
	static Path uploadDir;
	/**
	 * Value of uploadDir before the tests, put back afterwards.
	 */
	private static String savedUploadDir;
	private static HttpServer agent;
	/** "path body" of each request the agent stand-in received */
	private static final List<String> received = new CopyOnWriteArrayList<>();
	/**
	 * Written by the test thread and read on the server's handler thread.
	 */
	private static volatile String agentAnswer;

	@BeforeAll
	static void startAgent() throws Exception {
		// Port 0 takes a free port, read back when the config is written.
		agent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		agent.createContext("/", exchange -> {
			// Path and body are joined by one space, so tests split at the first space only, since
			// the JSON body may contain spaces.
			received.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = agentAnswer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		agent.start();
		savedUploadDir = System.getProperty("uploadDir");
		// The config file is written into this directory, and the property now points to it.
		System.setProperty("uploadDir", uploadDir.toString() + "/");
		Files.writeString(uploadDir.resolve(MonitoringToolsLoader.MONITORING_INTEG_CONFIG),
				"{\"ycAgentPort\": \"" + agent.getAddress().getPort() + "\", \"ycAgentProtocol\": \"http\"}");
		// Runs after both the file and the property are in place, so the loader reads this config.
		MonitoringToolsLoader.reset();
	}

	@AfterAll
	static void stopAgent() {
		agent.stop(0);
		if (savedUploadDir != null) {
			System.setProperty("uploadDir", savedUploadDir);
		} else {
			System.clearProperty("uploadDir");
		}
		MonitoringToolsLoader.reset();
	}

	@BeforeEach
	void clear() {
		received.clear();
		// Code 0 is the agent's success reply. A test may replace it before posting.
		agentAnswer = "{\"code\": 0, \"msg\": \"ok\"}";
	}

	/**
	 * Sends source and apiKey as request parameters and the payload as the raw body, then parses
	 * the servlet's JSON reply.
	 */
	static JSONObject webhook(String source, String payload) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/AlertReceiverServlet");
		request.setParameter("source", source);
		request.setParameter("apiKey", "acme@agent-key");
		request.setContent(payload.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new AlertReceiverServlet().doPost(request, response);
		return new JSONObject(response.getContentAsString());
	}

	@Test
	public void prometheusAlertAsksTheAgentOnTheAlertedHostForACapture() throws Exception {
		// One firing alert and one resolved alert. Only the firing one leads to a request, and its
		// "pid=4321" becomes the capture target.
		JSONObject answer = webhook("prometheus", "{\"receiver\": \"yc\", \"status\": \"firing\", \"alerts\": ["
				+ "{\"status\": \"firing\", \"labels\": {\"alertname\": \"HighCPU\", \"instance\": \"127.0.0.1:9100\"},"
				+ " \"annotations\": {\"summary\": \"CPU above 90%\", \"description\": \"java pid=4321 is busy\"}},"
				+ "{\"status\": \"resolved\", \"labels\": {\"alertname\": \"HighCPU\", \"instance\": \"127.0.0.1:9100\"}}]}");
		assertTrue(answer.getBoolean("isSuccess"), answer.toString());
		assertEquals(1, received.size(), received.toString());
		String[] pathBody = received.get(0).split(" ", 2);
		assertEquals("/action", pathBody[0]);
		JSONObject body = new JSONObject(pathBody[1]);
		assertEquals("[\"capture 4321\"]", body.getJSONArray("actions").toString());
		// The webhook's apiKey is passed to the agent as key.
		assertEquals("acme@agent-key", body.getString("key"));
		assertEquals(false, body.getBoolean("waitFor"));
	}

	@Test
	public void zabbixAlertWithoutAProcessCapturesAnUnknownOneAndTheAgentsRefusalIsAnswered() throws Exception {
		// A nonzero code makes the servlet answer failure, with the agent's msg as the reason.
		agentAnswer = "{\"code\": 3, \"msg\": \"capture already running\"}";
		JSONObject answer = webhook("zabbix", "{\"host_ip\": \"127.0.0.1\", \"alert_subject\": \"Problem: High memory\","
				+ " \"alert_message\": \"Memory above 95%\", \"event_name\": \"High memory\"}");
		assertEquals(1, received.size(), received.toString());
		// With no pid in the alert, the target is PROCESS_UNKNOWN.
		assertEquals("[\"capture PROCESS_UNKNOWN\"]", new JSONObject(received.get(0).split(" ", 2)[1]).getJSONArray("actions").toString());
		assertTrue(!answer.getBoolean("isSuccess") && answer.getJSONObject("fault").getString("reason").equals("capture already running"), answer.toString());
	}

	@Test
	public void unknownSourceIsRefused() throws Exception {
		// An unrecognised source is refused before any call to the agent.
		JSONObject answer = webhook("nagios", "{\"host_ip\": \"127.0.0.1\"}");
		assertEquals(AlertReceiverServlet.FAILED_TO_HANDLE, answer.getJSONObject("fault").getString("reason"), answer.toString());
		assertTrue(received.isEmpty());
	}
}
