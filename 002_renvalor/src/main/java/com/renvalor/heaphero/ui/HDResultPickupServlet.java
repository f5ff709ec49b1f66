/*
 * Collects the finished heap analysis from the HDAnalysisOrchestrator kept in the session and
 * stores it as "hdAnalysisResult". It replies with the relative page the client should load next.
 * Any failure, including a missing orchestrator, yields a plain-text apology naming the support
 * address instead.
 */
package com.renvalor.heaphero.ui;

import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.heaphero.analyzer.HDAnalysisOrchestrator;
import com.renvalor.heaphero.entity.HDAnalysisResult;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet implementation class HDResultPickupServlet
 */
public class HDResultPickupServlet extends CrossOverServlet {
	private static final Logger s_logger = LogManager.getLogger(HDResultPickupServlet.class);

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			HttpSession session = request.getSession();

			// This must be placed in the session by the earlier processing step; if it is absent,
			// the next line throws and the catch handles it.
			HDAnalysisOrchestrator orchestrator = (HDAnalysisOrchestrator)session.getAttribute("hdAnalysisOrchestrator");

			HDAnalysisResult result = orchestrator.pickupResult();
			session.setAttribute("hdAnalysisResult", result);

			// The body is a page path for the client script to navigate to, not rendered HTML.
			response.getWriter().write("./heap-report-async.jsp");
		} catch (Throwable e) {
			s_logger.error("Sorry, Failed to handle your request - " + ExceptionUtil.getDetails(e));
			response.getWriter().print("Sorry, Failed to handle your request Please upload your heap dump once again. If problem continues, send email to " + EmailConfig.supportEmail() + "");
		}
	}
}
