package com.renvalor.util;

import com.renvalor.framework.api.AcceptType;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpResponseUtil {

	private static final Logger s_logger = LogManager.getLogger(HttpResponseUtil.class);

	private HttpResponseUtil() {
	}

	/**
	 * Writes the body as UTF-8 with the content type of the accept type (XML or JSON).
	 */
	public static void writeResponse(HttpServletResponse response, String content, AcceptType acceptType) {
		write(response, content, AcceptType.XML == acceptType ? "application/xml" : "application/json");
	}

	/**
	 * Writes the body as UTF-8 plain text.
	 */
	public static void writeResponse(HttpServletResponse response, String content) {
		write(response, content, "text/plain");
	}

	private static void write(HttpServletResponse response, String content, String contentType) {
		try {
			response.setCharacterEncoding("UTF-8");
			response.setContentType(contentType + "; charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.print(content);
			out.flush();
		} catch (Exception e) {
			s_logger.error("Failed to write response - " + ExceptionUtil.getDetails(e));
		}
	}
}
