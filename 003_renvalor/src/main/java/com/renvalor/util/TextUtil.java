package com.renvalor.util;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextUtil {

	private static final Logger s_logger = LogManager.getLogger(TextUtil.class);

	/**
	 * System property: the share (in percent) of a shown heap value that is masked with '*'.
	 * Unset means no masking.
	 */
	public static final String MASK_PERCENTAGE = "maskPercentage";

	private TextUtil() {
	}

	/**
	 * Joins the lines into one string, trimming each line first when asked.
	 */
	public static String makeSingleLine(List<String> lines, boolean trim) {
		StringBuilder builder = new StringBuilder();
		if (lines == null) {
			return builder.toString();
		}
		for (String line : lines) {
			if (line != null) {
				builder.append(trim ? line.trim() : line);
			}
		}
		return builder.toString();
	}

	/**
	 * Escapes the text for use inside a JSON string.
	 */
	public static String escapeJSON(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '"': builder.append("\\\""); break;
			case '\\': builder.append("\\\\"); break;
			case '\n': builder.append("\\n"); break;
			case '\r': builder.append("\\r"); break;
			case '\t': builder.append("\\t"); break;
			case '\b': builder.append("\\b"); break;
			case '\f': builder.append("\\f"); break;
			default:
				if (c < 0x20) {
					builder.append(String.format("\\u%04x", (int) c));
				} else {
					builder.append(c);
				}
			}
		}
		return builder.toString();
	}

	/**
	 * @return the maskPercentage system property (0-100), or null when unset or not a number.
	 */
	public static Double getMaskPercentage() {
		try {
			String value = System.getProperty(MASK_PERCENTAGE);
			return StringUtil.isValid(value) ? Double.valueOf(value.trim()) : null;
		} catch (Exception e) {
			s_logger.error("Failed to read " + MASK_PERCENTAGE + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Masks the tail of the value: with maskPercentage 50, "secret" becomes "sec***". Without a
	 * mask percentage the value is returned as it is. The key is not used for the decision.
	 */
	public static String getMaskData(String key, String value) {
		Double percentage = getMaskPercentage();
		if (value == null || percentage == null || percentage <= 0) {
			return value;
		}
		int masked = (int) Math.ceil(value.length() * Math.min(percentage, 100d) / 100d);
		StringBuilder builder = new StringBuilder(value.substring(0, value.length() - masked));
		for (int i = 0; i < masked; i++) {
			builder.append('*');
		}
		return builder.toString();
	}

	public static String replaceLastStringOccurance(String value, String oldValue, String newValue) {
		int index = value.lastIndexOf(oldValue);
		if (index < 0) {
			return value;
		}
		return value.substring(0, index) + newValue + value.substring(index + oldValue.length());
	}

	public static String removeNonAlphanumeric(String value) {
		return value == null ? null : value.replaceAll("[^A-Za-z0-9]", "");
	}

	public static boolean isNumeric(String value) {
		return StringUtil.isValid(value) && value.matches("\\d+");
	}

	/**
	 * @return the application's URL prefix with a trailing "/", e.g. "http://host:8080/".
	 */
	public static String getUrlPrefix(HttpServletRequest request) {
		return URLBuilder.urlPrefix(request) + "/";
	}
}
