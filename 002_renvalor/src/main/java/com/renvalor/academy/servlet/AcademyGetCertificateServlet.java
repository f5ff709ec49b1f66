/*
 * On GET or POST, takes the user from the session and emails the team a request to send that user
 * a course completion certificate. The email body is built from the user's email address and a
 * signature. A JSON Response reporting success or failure is printed in finally on every exit
 * path.
 */
package com.renvalor.academy.servlet;

import com.google.gson.Gson;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AcademyGetCertificateServlet extends HttpServlet {
	protected static final Logger s_logger = LogManager.getLogger(AcademyGetCertificateServlet.class);

	public AcademyGetCertificateServlet() {
		super();
	}
		
    /**
     * The same message covers both a missing session user and a failed send, so the client cannot
     * tell the two apart; the log records which one happened.
     */
    public static final 	String 				FAILED_MSG				= "Sorry! Failed to get certificate.";
    
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}	
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		ServletOutputStream output = response.getOutputStream();
		response.setContentType("application/json");
		
		Gson    gson = new Gson();
		Response res = new Response();
		
		try {
			User user = (User) request.getSession().getAttribute("user");
			// getSession() creates a session if none exists, so a request without a session takes
			// this branch.
			if (user == null) {
				s_logger.info("User doesn't exist in session.");
				res.setStatus(Boolean.FALSE);
				res.setMessage(FAILED_MSG);
				return;
			}
			
			// Send email to Team
			String emailSubject = "Course Completed! Send Certificate!"; 
			String emailBody 	= buildGetCertificateContent(user);				
			// If send throws, the catch block turns it into FAILED_MSG. Status true is set only
			// after send returns normally.
			EmailSender.send(EmailSender.TEAM_EMAIL, "certificates@company.example",
					emailSubject, emailBody, null, EmailSender.TEAM_EMAIL, null);	 
			
			res.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to get certificate" + " - " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(FAILED_MSG);
		} finally {
			output.print(gson.toJson(res));
			output.flush();
		}
	}

	/**
	 * Builds an HTML body: the user's email, a completion sentence, <br/> line breaks, then the
	 * signature from EmailSender.buildEmailSignature. It expects a non-null user, which doProcess
	 * guarantees by checking before the call.
	 */
	private static String buildGetCertificateContent(User user) {
		StringBuilder builder = new StringBuilder();
		builder.append(user.getEmail())
			.append(" has completed the online Java Performance troubleshooting training through Academy App. <br/>")
			.append("Please send the certificate.").append("<br/> <br/>")
			.append(EmailSender.buildEmailSignature("Support Team"));
		return builder.toString();
	}

}
