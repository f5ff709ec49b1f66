package com.renvalor.util;

/**
 * String checks used across the application.
 */
public class StringUtil {

	private StringUtil() {
	}

	/**
	 * @return true when the string is neither null nor blank.
	 */
	public static boolean isValid(String value) {
		return value != null && !value.trim().isEmpty();
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean isEquals(String first, String second) {
		return first == null ? second == null : first.equals(second);
	}

	/**
	 * Cuts the string to at most maxLength characters, ending a cut string with "...".
	 */
	public static String trim(String value, int maxLength) {
		if (value == null || value.length() <= maxLength) {
			return value;
		}
		return value.substring(0, maxLength) + "...";
	}
}
