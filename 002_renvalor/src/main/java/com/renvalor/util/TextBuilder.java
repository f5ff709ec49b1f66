package com.renvalor.util;

import java.util.Map;

/**
 * Fills text templates: each "@{name}" is replaced by the map's value for name. Fields with no
 * value in the map stay as they are.
 */
public class TextBuilder {

	private TextBuilder() {
	}

	public static String buildText(String template, Map<String, Object> inputMap) {
		if (template == null || inputMap == null) {
			return template;
		}
		String text = template;
		for (Map.Entry<String, Object> entry : inputMap.entrySet()) {
			text = text.replace("@{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
		}
		return text;
	}
}
