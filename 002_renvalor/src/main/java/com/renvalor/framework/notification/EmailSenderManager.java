package com.renvalor.framework.notification;

import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends notification e-mail through EmailSender; a failure is logged, not thrown, so that the
 * caller's work goes on.
 */
public class EmailSenderManager {

	private static final Logger s_logger = LogManager.getLogger(EmailSenderManager.class);

	private EmailSenderManager() {
	}

	public static boolean send(String from, String to, String subject, String body) {
		try {
			EmailSender.send(from, to, subject, body, null, null, null);
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to send e-mail to " + to + " - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
}
