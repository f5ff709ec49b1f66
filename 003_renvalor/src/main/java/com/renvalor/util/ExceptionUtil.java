package com.renvalor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Renders exceptions for the log.
 */
public class ExceptionUtil {

	private ExceptionUtil() {
	}

	/**
	 * @return the exception with its full stack trace.
	 */
	public static String getDetails(Throwable t) {
		if (t == null) {
			return "null";
		}
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * @return the exception's class and message, and those of its root cause.
	 */
	public static String getBriefDetails(Throwable t) {
		if (t == null) {
			return "null";
		}
		Throwable root = t;
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		return root == t ? t.toString() : t + " caused by " + root;
	}
}
