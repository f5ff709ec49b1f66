/*
 * Builds and sends one HTML message per call: send reads host and port from EmailConfig each time,
 * creates a fresh JavaMail session, fills in sender, recipients, subject and body, then hands the
 * message to Transport. buildEmailSignature only formats a closing line.
 */
package com.renvalor.framework.notification;

import com.renvalor.util.StringUtil;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends HTML e-mail through JavaMail to the SMTP server EmailConfig names.
 */
public class EmailSender {

	private static final Logger s_logger = LogManager.getLogger(EmailSender.class);

	public static final String FROM = "no-reply@vendor.example";
	public static final String TEAM_EMAIL = "team@vendor.example";

	private EmailSender() {
	}

	/**
	 * Sends one HTML message. to, cc and bcc may each list several comma-separated addresses; cc,
	 * replyTo and bcc may be null. Failures are thrown to the caller.
	 */
	public static void send(String from, String to, String subject, String htmlBody, String cc, String replyTo,
			String bcc) throws MessagingException {
		Properties properties = new Properties();
		properties.put("mail.smtp.host", EmailConfig.host());
		properties.put("mail.smtp.port", String.valueOf(EmailConfig.port()));
		// A new Session per call means changed SMTP settings apply to the next message without a
		// restart.
		Session session = Session.getInstance(properties);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		// InternetAddress.parse splits the comma-separated list and throws AddressException, a
		// MessagingException, on a malformed address before anything is sent.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		if (StringUtil.isValid(cc)) {
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		}
		if (StringUtil.isValid(bcc)) {
			message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		}
		if (StringUtil.isValid(replyTo)) {
			message.setReplyTo(InternetAddress.parse(replyTo));
		}
		message.setSubject(subject, "UTF-8");
		message.setContent(htmlBody, "text/html; charset=UTF-8");
		message.setSentDate(new Date());
		// Transport.send connects, sends and closes; if it throws, the log line below is skipped.
		Transport.send(message);
		s_logger.info("E-mail '" + subject + "' sent to " + to);
	}

	public static String buildEmailSignature(String teamName) {
		return "Thanks,<br/>" + teamName;
	}
}
