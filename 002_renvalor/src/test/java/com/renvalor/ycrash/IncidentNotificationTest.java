/*
 * Opens an incident through YCReceiverServlet, closes it through YCFinServlet and reads what the
 * GreenMail server received. The notification rules are inserted straight into
 * yc_notification_rule. The key, app and host end in System.nanoTime values, which keeps these
 * rows apart from any other run's and lets tearDown delete exactly them. setUp roots storage in a
 * JUnit temporary folder and registers the key and rules before any test. tearDown deletes them
 * and restores the uploadDir property.
 */
package com.renvalor.ycrash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.api.YCFinServlet;
import com.renvalor.ycrash.api.YCReceiverServlet;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Closing an incident mails the addresses of the notification rules that match its app and host.
 */
public class IncidentNotificationTest {

	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	static final String KEY = "w11-notify-" + System.nanoTime();
	static final String APP = "shop" + System.nanoTime();
	static final String HOST = "db" + System.nanoTime();

	@TempDir
	static Path uploadDir;
	/**
	 * Holds uploadDir as it was found, possibly null. In that case tearDown clears the property
	 * rather than setting it to null, which System.setProperty would reject.
	 */
	private static String savedUploadDir;

	@BeforeAll
	static void setUp() throws Exception {
		savedUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString() + "/");
		TContext.getTContext().remove(TContext.TEST);
		new APIAccessDAO().insert(424244, KEY, 100, 60, "127.0.0.1");
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("INSERT INTO yc_notification_rule (app, host, emails, is_active) VALUES (?, ?, ?, ?)")) {
			// Rule one (this app, host web, two addresses) is expected to match the incident host
			// web-01. Rule two names another app, rule three is inactive, and rule four has no app
			// and matches on HOST alone.
			for (String[] rule : new String[][] { { APP, "web", "ops@mail.example, lead@mail.example", "1" },
					{ APP + "-other", "web-01", "other@mail.example", "1" }, { APP, "web-01", "off@mail.example", "0" },
					{ null, HOST, "dba@mail.example", "1" } }) {
				statement.setString(1, rule[0]);
				statement.setString(2, rule[1]);
				statement.setString(3, rule[2]);
				// The "1" or "0" in each row's last column becomes the is_active flag.
				statement.setBoolean(4, "1".equals(rule[3]));
				statement.execute();
			}
		}
	}

	@AfterAll
	static void tearDown() throws Exception {
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement("DELETE FROM api_access WHERE api_key = ?")) {
				statement.setString(1, KEY);
				statement.execute();
			}
			// APP% catches both APP and APP-other; the host condition is what removes the rule
			// that has no app.
			try (PreparedStatement statement = cxn.prepareStatement("DELETE FROM yc_notification_rule WHERE app LIKE ? OR host = ?")) {
				statement.setString(1, APP + "%");
				statement.setString(2, HOST);
				statement.execute();
			}
		}
		if (savedUploadDir != null) {
			System.setProperty("uploadDir", savedUploadDir);
		} else {
			System.clearProperty("uploadDir");
		}
	}

	/**
	 * With a body the request is a meta upload tagged dt=meta. With null it carries neither, which
	 * is the form the fin call takes.
	 */
	static MockHttpServletRequest request(String body) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		request.setParameter("apiKey", "acme@" + KEY);
		request.setParameter("de", "web-01");
		request.setParameter("app", APP);
		request.setParameter("ts", "2024-03-04T10-15-00");
		if (body != null) {
			request.setParameter("dt", "meta");
			request.setContent(body.getBytes(StandardCharsets.UTF_8));
		}
		return request;
	}

	@Test
	public void closedIncidentMailsTheMatchingRulesAddresses() throws Exception {
		// The SMTP settings are set inside the test because the port is only known once the
		// GreenMail server has started.
		System.setProperty(EmailConfig.SMTP_HOST, "127.0.0.1");
		System.setProperty(EmailConfig.SMTP_PORT, String.valueOf(smtp.getSmtp().getPort()));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCReceiverServlet().doProcess(request("hostName=web-01\nprocessId=77\nappName=" + APP), response);
		assertEquals("true", response.getContentAsString());

		response = new MockHttpServletResponse();
		new YCFinServlet().doProcess(request(null), response);
		assertTrue(response.getContentAsString().contains("dashboardReportURL"), response.getContentAsString());

		MimeMessage[] mails = smtp.getReceivedMessages();
		// Two mails, one per address of the first rule, each with a single recipient; the other
		// rules add none.
		assertEquals(2, mails.length);
		String[] to = { mails[0].getAllRecipients()[0].toString(), mails[1].getAllRecipients()[0].toString() };
		// Sorted so the check does not depend on which address was mailed first.
		Arrays.sort(to);
		assertEquals("[lead@mail.example, ops@mail.example]", Arrays.toString(to));
		assertEquals("ycrash incident - " + APP + " in web-01!", mails[0].getSubject());
		assertTrue(GreenMailUtil.getBody(mails[0]).contains("ts=2024-03-04T10-15-00"), GreenMailUtil.getBody(mails[0]));
	}

	@Test
	public void aRuleWithOnlyAHostMatchesEveryAppOfThatHost() throws Exception {
		System.setProperty(EmailConfig.SMTP_HOST, "127.0.0.1");
		System.setProperty(EmailConfig.SMTP_PORT, String.valueOf(smtp.getSmtp().getPort()));
		MockHttpServletRequest receive = request("hostName=" + HOST + "\nprocessId=78\nappName=billing");
		MockHttpServletRequest fin = request(null);
		for (MockHttpServletRequest request : new MockHttpServletRequest[] { receive, fin }) {
			// Both requests are retargeted to HOST and the app billing, which no rule names, so
			// only the host-only rule can match.
			request.setParameter("de", HOST);
			request.setParameter("app", "billing");
		}
		new YCReceiverServlet().doProcess(receive, new MockHttpServletResponse());
		new YCFinServlet().doProcess(fin, new MockHttpServletResponse());

		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("dba@mail.example", mails[0].getAllRecipients()[0].toString());
	}
}
