package com.renvalor.util;

/**
 * Cuts strings at the last occurrence of a token; each method returns the string unchanged when
 * the token is absent.
 */
public class StringParserUtil {

	private StringParserUtil() {
	}

	/**
	 * @return the part before the last token: ("a@b.com", "@", 1) gives "a".
	 */
	public static String ploughBeforeLastIndex(String value, String token, int tokenLen) {
		int index = value.lastIndexOf(token);
		return index < 0 ? value : value.substring(0, index);
	}

	/**
	 * @return the part after the last token: ("a/b/c.txt", "/", 1) gives "c.txt".
	 */
	public static String ploughFromLast(String value, String token, int tokenLen) {
		int index = value.lastIndexOf(token);
		return index < 0 ? value : value.substring(index + tokenLen);
	}

	/**
	 * @return the part up to and including the last token: ("a/b/c.txt", "/", 1) gives "a/b/".
	 */
	public static String ploughTillLastIndex(String value, String token, int tokenLen) {
		int index = value.lastIndexOf(token);
		return index < 0 ? value : value.substring(0, index + tokenLen);
	}
}
