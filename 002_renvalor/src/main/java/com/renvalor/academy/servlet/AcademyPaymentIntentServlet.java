package com.renvalor.academy.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * The course payment servlet. No payment is taken here; only its request body reader is used.
 */
@SuppressWarnings("serial")
public class AcademyPaymentIntentServlet extends HttpServlet {

	/**
	 * @return the request body as text (empty when there is none).
	 */
	public static String readRequestBody(HttpServletRequest request) throws IOException {
		BufferedReader reader = request.getReader();
		return reader.lines().collect(Collectors.joining(System.lineSeparator()));
	}
}
