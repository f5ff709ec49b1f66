// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.util;

public class MiscUtils {
	/**
	 * The value with quotes, backslashes and control characters escaped, cut to maxLen characters
	 * (then ending in "..."), in double quotes.
	 */
	public static String escapeSpecialsAndAddQuotes(String s, int maxLen) {
		if (s == null) {
			return "null";
		}
		String cut = s.length() > maxLen ? s.substring(0, maxLen) + "..." : s;
		StringBuilder b = new StringBuilder("\"");
		for (char c : cut.toCharArray()) {
			switch (c) {
			case '"': b.append("\\\""); break;
			case '\\': b.append("\\\\"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\t': b.append("\\t"); break;
			default: b.append(c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
		}
		return b.append('"').toString();
	}
}
