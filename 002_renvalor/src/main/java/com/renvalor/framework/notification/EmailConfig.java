package com.renvalor.framework.notification;

import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.util.Properties;

/**
 * SMTP settings of EmailSender: the SMTP_HOST and SMTP_PORT system properties, else the same keys
 * in connector.properties of the settings folder (as JDBCConnector reads JDBC_*), else
 * 127.0.0.1:25. Read on every use.
 */
public class EmailConfig {

	public static final String SMTP_HOST = "SMTP_HOST";
	public static final String SMTP_PORT = "SMTP_PORT";

	private static final String DEFAULT_HOST = "127.0.0.1";
	private static final int DEFAULT_PORT = 25;

	private EmailConfig() {
	}

	public static String host() {
		String host = read(SMTP_HOST);
		return StringUtil.isValid(host) ? host : DEFAULT_HOST;
	}

	public static int port() {
		String port = read(SMTP_PORT);
		return StringUtil.isValid(port) ? Integer.parseInt(port) : DEFAULT_PORT;
	}

	public static String supportEmail() {
		return EmailSender.TEAM_EMAIL;
	}

	private static String read(String key) {
		String value = System.getProperty(key);
		if (value == null) {
			Properties properties = FileUtil.loadConnectorProperties();
			value = properties.getProperty(key);
		}
		return value != null ? value.trim() : null;
	}
}
