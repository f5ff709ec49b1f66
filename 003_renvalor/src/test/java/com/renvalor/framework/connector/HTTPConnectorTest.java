/*
 * Checks HTTPConnector.postRequest against an in-process HTTP server bound to a free loopback
 * port, started fresh before each test and stopped after it. The server echoes the X-Tag header
 * and the body so the test can see what was sent, and it answers 500 on /fail. A second test adds
 * a path that decodes the body as Latin-1 and answers in UTF-8, to check the charsets the
 * connector declares.
 */
package com.renvalor.framework.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class HTTPConnectorTest {

	private HttpServer server;
	private String url;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// echoes the body and the X-Tag header; answers 500 on /fail
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String answer = exchange.getRequestHeaders().getFirst("X-Tag") + ":" + new String(body, StandardCharsets.UTF_8);
			int status = exchange.getRequestURI().getPath().equals("/fail") ? 500 : 201;
			// Using the character count as the byte length holds here because the echoed text is
			// ASCII only.
			exchange.sendResponseHeaders(status, answer.length());
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(answer.getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void postRequestSendsBodyAndHeadersAndRefusesAnErrorStatus() throws Exception {
		// Status 201 counts as success, and the body comes back as "t1:" followed by the JSON that
		// was sent.
		assertEquals("t1:{\"a\":1}", HTTPConnector.postRequest(url + "/ok", "{\"a\":1}", "application/json", Map.of("X-Tag", "t1")));
		// The 500 answer on /fail surfaces as an IllegalStateException.
		assertThrows(IllegalStateException.class, () -> HTTPConnector.postRequest(url + "/fail", "x", "text/plain"));
	}

	@Test
	void postRequestEncodesAndDecodesWithTheDeclaredCharsets() throws Exception {
		// reads the body as Latin-1, answers it in UTF-8
		server.createContext("/latin1", exchange -> {
			byte[] answer = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(answer);
			}
		});
		// two-byte characters after one ASCII one, longer than a 4096-byte read
		String text = "a" + "\u00e9".repeat(5000);
		// The text round-trips unchanged only if the connector encodes it as ISO-8859-1 and
		// decodes the reply as UTF-8. The reply is 1 + 2 × 5000 = 10001 bytes, and the first
		// 4096-byte chunk ends on the first byte of the 2048th é.
		assertEquals(text, HTTPConnector.postRequest(url + "/latin1", text, "text/plain; charset=ISO-8859-1"));
	}
}
