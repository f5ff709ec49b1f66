/*
 * Handles a forgot-password request by looking up the user by email, storing a fresh random reset
 * key for that user and app, emailing a reset link, and writing a JSON Response. doGet and doPost
 * both delegate to doProcess, which prints the Response from a finally block, so validation
 * failures also reach the client as JSON. The YCC app gets an HTML-template email from
 * sendResetPasswordLinkForYcrash, and other apps get an inline HTML body. Both links carry the
 * base64-encoded user id, key and app name, and no email is sent in test context.
 */
package com.renvalor.common.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.ResetPasswordKeyDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextBuilder;
import com.renvalor.util.URLBuilder;
import com.renvalor.yccloud.servlet.YCCloudSignupServletInternal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class ForgotPasswordServlet extends HttpServlet {
	
	private static final Logger s_logger = LogManager.getLogger(ForgotPasswordServlet.class);
	/**
	 * The @{color} and @{email} placeholders match the keys doProcess puts into inputMap before
	 * calling TextBuilder.buildText.
	 */
	private static final String SUCCESS_MESSAGE = "Email has been sent to <strong class=\"@{color}\">@{email}</strong>. Please follow the instructions to reset your password.";
	public static final String FORGOT_PWD_URL = "./forgot-password";
	public static final String ENTER_FORGOT_PWD_MDG = "Please enter email address";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Anything escaping doProcess, such as a failure from getWriter, is only logged here, and
		// no error response is written.
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to send forgot password link: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to send forgot password link: " + ExceptionUtil.getDetails(e));
		}
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException {

		Response res = new Response();

		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();

		try {

			Map<String, Object> inputMap = new HashMap<>();
			String email = request.getParameter("emailid");
			String isAcademyParam = request.getParameter("isAcademy");
			// Boolean.valueOf yields true only for "true" in any letter case, so a value like
			// "yes" counts as false.
			boolean isAcademy = StringUtil.isValid(isAcademyParam) 
					? Boolean.valueOf(isAcademyParam) : Boolean.FALSE;
			String isAcademyCheckoutParam = request.getParameter("isAcademyCheckout");
			boolean isAcademyCheckout = StringUtil.isValid(isAcademyCheckoutParam) 
					? Boolean.valueOf(isAcademyCheckoutParam) : Boolean.FALSE;

			if(!StringUtil.isValid(email)) {
				res.setMessage(ENTER_FORGOT_PWD_MDG);
				res.setStatus(false);
			
				// Returning inside the try still runs the finally block, so this message is
				// serialized and sent.
				return;
			}
			
			User user = new UserDAO().selectByEmail(email);
			if (user == null) {
				res.setMessage("Sorry! Your account doesn't exist");
				res.setStatus(false);
				
				return;
			}

			App app = App.getApp(request);
			// The id is the base64 of the decimal user id, so user 42 is sent as the encoding of
			// "42".
			String id = CodecUtil.base64Encode(Integer.toString(user.getUserId()));
			// nextInt spans the whole int range, so the key may be negative, and its encoded form
			// then includes the minus sign.
			int keyToken = (new SecureRandom()).nextInt();

			ResetPasswordKeyDAO resetDAO = new ResetPasswordKeyDAO();
			// A non-zero count updates the existing key row and zero inserts one. The key is saved
			// before any email goes out, so a failed send still leaves it stored.
			if (resetDAO.selectByUserId(user.getUserId(), app.toString()) != 0) {
				resetDAO.updateResetKey(user.getUserId(), keyToken, app.toString());
			} else {
				resetDAO.insertReset(user.getUserId(), keyToken, app.toString());
			}
			// The YCC sender wraps failures in a RuntimeException, which the generic catch below
			// turns into GENERIC_ERROR.
			if(app.equals(App.YCC)) {
				sendResetPasswordLinkForYcrash(id, keyToken, app, user, email, request, isAcademy, isAcademyCheckout);
			} else {
				sendResetPasswordEmailForOtherApps(id, keyToken, app, user, email, request);
			}

			// GC_EASY maps to blue and FAST_THREAD to orange, while every other app, YCC included,
			// falls through to green.
			String color = App.GC_EASY.equals(app) ? "blue" : (App.FAST_THREAD.equals(app) ? "orange" : "green");
			
			inputMap.put("email", email);
			inputMap.put("color", color);
			
			// The success text goes through ContentProvider under the "gc-forgot-password" key
			// before placeholders are substituted.
			ContentProvider cp = new ContentProvider("gc-forgot-password", request);
			String message = TextBuilder.buildText(cp.getContent(SUCCESS_MESSAGE), inputMap);
			
			res.setMessage(message);
			res.setStatus(true);

		} catch (IllegalArgumentException iae) {
			s_logger.error("Failed to send reset password email to the customer " + 
			ExceptionUtil.getDetails(iae));
			res.setMessage(iae.getMessage());
			res.setStatus(false);
		} catch(Exception e) {
			s_logger.error("Failed to send reset password email to the customer " + 
			ExceptionUtil.getDetails(e));
			res.setMessage(SignupServletInternal.GENERIC_ERROR);
			res.setStatus(false);
		} finally {
			out.print(gson.toJson(res));
			out.flush();
		}
	}

	/**
	 * Builds the reset URL from the request's URL prefix plus base64-encoded id, key and app.
	 * Exceptions from EmailSender propagate to doProcess's catch blocks.
	 */
	public static void sendResetPasswordEmailForOtherApps(String id, int keyToken, App app, User user, String email, HttpServletRequest request) 
			throws IOException, Exception {
		String host = URLBuilder.urlPrefix(request);
		StringBuilder resetURL = new StringBuilder();
		resetURL.append(host).append("/reset-password-link").append("?id=").append(id).append("&key=")
				.append(CodecUtil.base64Encode(Integer.toString(keyToken))).append("&a=")
				.append(CodecUtil.base64Encode(app.toString()));
		
		// In test context the URL is still built, but the body is not assembled and nothing is
		// sent.
		if(!TContext.isTest()) {
			String subject = "Reset your " + app.toString() + " password";
			String userName = user.getName() != null ? user.getName() : "Friend";
			
			StringBuilder body = new StringBuilder();
			body.append("Hello ").append(userName).append(",<br/><br/>")
				.append("Someone recently requested a password change for your ").append(app.toString()).append(" account. If this was you, you can set a ")
				.append("<a href=").append(resetURL.toString()).append(">new password here</a>.<br/><br/>")
				.append(EmailSender.buildEmailSignature("Example Team"));
			
			EmailSender.send(EmailSender.FROM, email, subject, body.toString(), null, null, null);
		}
	}
	
	/**
	 * Reads an HTML template from the classpath, fills it with the link, subject, content, name
	 * and current year, and emails it. Every failure is logged with the address and rethrown
	 * unchecked.
	 */
	public static void sendResetPasswordLinkForYcrash(String id, int keyToken, App app, User user, String email, 
			HttpServletRequest request, boolean isAcademy, boolean isAcademyCheckout) {
		
		try {
			// This check comes first, so in test context not even the URL or template is touched.
			if(TContext.isTest())
				return;
			
			String host = URLBuilder.urlPrefix(request);
			StringBuilder resetURL = new StringBuilder();
			resetURL.append(host).append("/reset-password-link").append("?id=").append(id).append("&key=")
			.append(CodecUtil.base64Encode(Integer.toString(keyToken))).append("&a=")
			.append(CodecUtil.base64Encode(app.toString()));
			
			// The two flags are independent, so when both are true the link ends in
			// "&lp=acd&lp=acdc".
			if(isAcademy) {
				resetURL.append("&lp=acd");
			}
			if(isAcademyCheckout) {
				resetURL.append("&lp=acdc");
			}
			
			String subject = "Reset your " + app.toString() + " password";
			String userName = user.getName() != null ? user.getName() : "Friend";
			StringBuilder emailSubject = new StringBuilder();
			StringBuilder emailContent = new StringBuilder();

			emailSubject.append(subject);
			emailContent.append("Someone recently requested a password change for your ").append(app.toString())
				.append(" account. If this was you, you can set a new password using below link.");

			// The template is resolved through the class loader of YCCloudSignupServletInternal
			// and then opened as a plain file path.
			ClassLoader classLoader = new YCCloudSignupServletInternal().getClass().getClassLoader();
			File file = new File(classLoader.getResource("yc-reset-password-email-template.html").getFile());

			// URL.getFile keeps percent-encoding, so a path like "/my%20apps/x.html" is turned
			// back into "/my apps/x.html". No other escapes are decoded.
			String htmlTemplatePath = file.getAbsolutePath().replaceAll("%20", " ");
			InputStream is = new FileInputStream(htmlTemplatePath);
			BufferedReader buf = new BufferedReader(new InputStreamReader(is));

			String line = buf.readLine();
			StringBuilder sb = new StringBuilder();

			// Each line is re-joined with "\n", so the template's original line endings are
			// normalized.
			while(line != null) {
				sb.append(line).append("\n");
				line = buf.readLine();
			}
			buf.close();
			is.close();

			// The keys name the template placeholders that TextBuilder fills. The values are
			// StringBuilders, a String and an Integer year.
			Map<String,Object> inputMap = new HashMap<>();
			inputMap.put("resetURL", resetURL);
			inputMap.put("emailSubject", emailSubject);
			inputMap.put("emailContent", emailContent);
			inputMap.put("customerName", userName);
			inputMap.put("year", LocalDate.now().getYear());

			String body = TextBuilder.buildText(sb.toString(), inputMap);
			EmailSender.send(EmailSender.FROM, email, subject, body.toString(), null, null, null);	
		} catch (Exception e) {
			s_logger.error("Failed to send reset password link to " + email + ", due to " + ExceptionUtil.getDetails(e));
			throw new RuntimeException(e);
		}
	}
}
