/*
 * Response formats, with a tolerant parser that maps loose request text to XML or JSON and never
 * to OBJECT.
 */
package com.renvalor.framework.api;

import com.renvalor.util.StringUtil;

public enum AcceptType {

	OBJECT("obj"),

	XML("xml"),

	JSON("json");

	public static final String UPPER_CASE_XML = "XML";

	public static final String UPPER_CASE_JSON = "JSON";

	private String text;

	private AcceptType(String text) {
		this.text = text;
	}

	public static AcceptType lineantValueOf(String acceptTypeString) {
		if (!StringUtil.isValid(acceptTypeString)) {
			return JSON;
		}

		// XML is tested first, so text with both, such as xml,json, gives XML; a mixed-case
		// substring like application/Xml matches neither and falls to JSON.
		if (acceptTypeString.equalsIgnoreCase(XML.getText()) || acceptTypeString.contains(XML.getText())
				|| acceptTypeString.contains(UPPER_CASE_XML)) {
			return XML;
		} else if (acceptTypeString.equalsIgnoreCase(JSON.getText()) || acceptTypeString.contains(JSON.getText())
				|| acceptTypeString.contains(UPPER_CASE_JSON)) {
			return JSON;
		}

		return JSON;
	}

	public String getText() {
		return this.text;
	}

}
