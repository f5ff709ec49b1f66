package com.renvalor.fastthread.parser;

/**
 * Cuts text around a token. Every method gives null when the text or the token is null, or the
 * token is not found.
 */
public class ParserUtil {

	/**
	 * The text after the first token: plough("a=b=c", "=", 1) gives "b=c". tokenLength is the
	 * token's length.
	 */
	public static String plough(String text, String token, int tokenLength) {
		if (text == null || token == null) return null;
		int index = text.indexOf(token);
		if (index < 0) return null;
		return text.substring(index + tokenLength);
	}

	/**
	 * The text between the first token and the next end after it: plough("x \"a\": \"v\" y",
	 * "\"a\": \"", 6, "\"") gives "v". With no end after it, the rest of the text.
	 */
	public static String plough(String text, String token, int tokenLength, String end) {
		String rest = plough(text, token, tokenLength);
		if (rest == null || end == null) return rest;
		int endIndex = rest.indexOf(end);
		return endIndex < 0 ? rest : rest.substring(0, endIndex);
	}

	/**
	 * The text before the first token: ploughFromStart("key=value", "=") gives "key".
	 */
	public static String ploughFromStart(String text, String token) {
		if (text == null || token == null) return null;
		int index = text.indexOf(token);
		if (index < 0) return null;
		return text.substring(0, index);
	}

	/**
	 * The text before the last token: ploughBeforeLastIndex("a.b.json", ".json", 5) gives "a.b".
	 */
	public static String ploughBeforeLastIndex(String text, String token, int tokenLength) {
		if (text == null || token == null) return null;
		int index = text.lastIndexOf(token);
		if (index < 0) return null;
		return text.substring(0, index);
	}
}
