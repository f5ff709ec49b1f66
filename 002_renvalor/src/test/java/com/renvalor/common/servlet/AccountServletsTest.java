/*
 * Calls the forgot-password, reset-link validation and user servlets through Spring mocks, with
 * GreenMail acting as the SMTP server. Before each test the SMTP properties are pointed at
 * GreenMail, the TEST context flag is removed and the test email's user is deleted. forgotPassword
 * posts the email, the academy flag and a base64 app name. followResetLink then pulls the link out
 * of the received mail and replays its query on the validation servlet, returning where that
 * servlet forwards.
 */
package com.renvalor.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.servlet.ResetPasswordLinkValidationServlet;
import com.renvalor.servlet.SignupServlet;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.TContext;

import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Forgot password (the reset e-mail reaches the SMTP server and its link passes the link check)
 * and the signed-in user's details.
 */
class AccountServletsTest {

	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	private static final String EMAIL = "forgot-test@mail.example";

	@BeforeEach
	void setUp() throws Exception {
		System.setProperty(EmailConfig.SMTP_HOST, "127.0.0.1");
		System.setProperty(EmailConfig.SMTP_PORT, String.valueOf(smtp.getSmtp().getPort()));
		// The flag is removed because TContext is per-thread state that other test classes also
		// set.
		TContext.getTContext().remove(TContext.TEST);
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("DELETE FROM user WHERE email = ?")) {
			statement.setString(1, EMAIL);
			statement.execute();
		}
	}

	static JSONObject forgotPassword(String email, String app) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/forgot-password");
		request.setParameter("emailid", email);
		request.setParameter("isAcademy", "true");
		// The app name is sent base64-encoded under "a"; it shows up in the mail subject.
		request.setParameter("a", CodecUtil.base64Encode(app));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new ForgotPasswordServlet().doPost(request, response);
		return new JSONObject(response.getContentAsString());
	}

	/**
	 * Follows the reset link of the mail, as the user's browser would, and answers where it leads.
	 */
	static String followResetLink(MimeMessage mail) throws Exception {
		// Captures an href, quoted or not, up to a quote, space or >, whose path ends in
		// /reset-password-link and that carries a query; for
		// href="…/reset-password-link?k=v&lp=acd", group 1 is everything after the opening quote.
		Matcher link = Pattern.compile("href=\"?([^\" >]*/reset-password-link\\?[^\" >]+)").matcher((String) mail.getContent());
		assertTrue(link.find(), "the mail holds the reset link");
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/reset-password-link");
		// Each pair is split on its first '=' only, so values that themselves contain '=' stay
		// whole before they are URL-decoded.
		for (String pair : link.group(1).substring(link.group(1).indexOf('?') + 1).split("&")) {
			String[] keyValue = pair.split("=", 2);
			request.addParameter(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new ResetPasswordLinkValidationServlet().doGet(request, response);
		// The forward target is returned, which is null if the servlet forwarded nowhere.
		return response.getForwardedUrl();
	}

	@Test
	void forgotPasswordMailsALinkThatOpensTheResetPage() throws Exception {
		User user = new User();
		user.setEmail(EMAIL);
		user.setName("Ada");
		new UserDAO().insert(user);

		JSONObject answer = forgotPassword(EMAIL, "yCrash-Cloud");
		assertTrue(answer.getBoolean("status"));
		assertTrue(answer.getString("message").contains(EMAIL));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals(EMAIL, mail.getAllRecipients()[0].toString());
		assertEquals("Reset your yCrash-Cloud password", mail.getSubject());
		assertTrue(((String) mail.getContent()).contains("Hello Ada"));
		// The isAcademy flag shows up as the lp=acd parameter of the link, and that link leads to
		// the academy reset page.
		assertTrue(((String) mail.getContent()).contains("&lp=acd"));
		assertEquals("./yc-reset-password.jsp", followResetLink(mail));

		// other apps get the inline mail; a new request replaces the key, so the first link fails
		assertTrue(forgotPassword(EMAIL, "GCeasy").getBoolean("status"));
		// The second request's mail is message 1, since GreenMail keeps the first mail too.
		MimeMessage gcMail = smtp.getReceivedMessages()[1];
		assertEquals("Reset your GCeasy password", gcMail.getSubject());
		assertEquals("/gc-reset-password.jsp", followResetLink(gcMail));
		// A third request replaces the key, so the second mail's link now leads to error.jsp.
		assertTrue(forgotPassword(EMAIL, "GCeasy").getBoolean("status"));
		assertEquals("error.jsp", followResetLink(gcMail));
	}

	@Test
	void forgotPasswordTellsWhenTheMailCannotBeSent() throws Exception {
		User user = new User();
		user.setEmail(EMAIL);
		new UserDAO().insert(user);
		int closedPort;
		// Binding port 0 gets a free port, and closing the socket again leaves nothing listening
		// there, so the send fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty(EmailConfig.SMTP_PORT, String.valueOf(closedPort));
		JSONObject answer = forgotPassword(EMAIL, "yCrash-Cloud");
		// The port is restored right after the call and before the asserts, so a failing assert
		// cannot leave SMTP pointed at the closed port.
		System.setProperty(EmailConfig.SMTP_PORT, String.valueOf(smtp.getSmtp().getPort()));
		assertFalse(answer.getBoolean("status"));
		assertEquals(SignupServlet.GENERIC_ERROR, answer.getString("message"));
	}

	@Test
	void forgotPasswordOfAnUnknownAddressSendsNothing() throws Exception {
		JSONObject answer = forgotPassword(EMAIL, "GCeasy");
		assertFalse(answer.getBoolean("status"));
		assertEquals("Sorry! Your account doesn't exist", answer.getString("message"));

		// An empty email gets the prompt message; neither call sends any mail.
		answer = forgotPassword("", "GCeasy");
		assertEquals(ForgotPasswordServlet.ENTER_FORGOT_PWD_MDG, answer.getString("message"));
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	void userServletAnswersTheSignedInUser() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/UserServlet");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// With no session user the servlet answers USER_NOT_FOUND.
		new UserServlet().doGet(request, response);
		JSONObject answer = new JSONObject(response.getContentAsString());
		assertFalse(answer.getBoolean("status"));
		assertEquals(UserServlet.USER_NOT_FOUND, answer.getString("message"));

		User user = new User();
		user.setUserId(7);
		user.setEmail(EMAIL);
		user.setPassword("secret");
		user.setPhoneNum("555");
		// A non-ASCII name checks that the name survives the JSON round trip unchanged.
		user.setName("\u0418\u0432\u0430\u043d");
		request.getSession().setAttribute("user", user);
		response = new MockHttpServletResponse();
		new UserServlet().doGet(request, response);
		answer = new JSONObject(response.getContentAsString());
		assertTrue(answer.getBoolean("status"));
		JSONObject details = new JSONObject(answer.getString("results"));
		assertEquals(7, details.getInt("userId"));
		assertEquals(EMAIL, details.getString("email"));
		assertEquals("555", details.getString("phoneNum"));
		assertEquals("\u0418\u0432\u0430\u043d", details.getString("name"));
		// The password set on the session user is left out of the details.
		assertFalse(details.has("password"));
	}
}
