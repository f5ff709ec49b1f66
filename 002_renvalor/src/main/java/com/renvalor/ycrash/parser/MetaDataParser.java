/*
 * Turns key=value lines into a MetaData record. getKey and getValue split each line,
 * computeLineType maps the key to a LineType, and the switch stores the value through the matching
 * setter. Lines whose key maps to no LineType are skipped. NotesParser reuses getKey, getValue and
 * EQUALS_LEN.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.metadata.MetaData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetaDataParser {
	private static final Logger s_logger = LogManager.getLogger(MetaDataParser.class);
	public static final String EQUALS =  "=";

	public static enum LineType {
		HOSTNAME("hostName"), PID("processId"), APPNAME("appName"),WHOAMI("whoami"),TIMESTAMP("timestamp"),
		JAVA_VERSION("javaVersion"), OS_VERSION("osVersion");

		private String text;

		LineType(String text) {
			this.text = text;
		}

		/**
		 * Matches when the constant's text contains the input, and the first constant in
		 * declaration order wins. For example, "app" gives APPNAME, and "Version" gives
		 * JAVA_VERSION rather than OS_VERSION.
		 */
		public static LineType fromText(String input) {
			if (input == null) {
				return null;
			}
			for (LineType lineType : LineType.values()) {
				if (lineType.text.contains(input)) {
					return lineType;
				}
			}
			return null;
		}

		public String getText() {
			return this.text;
		}
	};

	public static MetaData parse(List<String> content) {
		MetaData data = new MetaData();

		try {
			// A null list throws here; the catch then returns an empty MetaData.
			for (String line : content) {
				String key = getKey(line);
				String value = getValue(line);
				LineType lineType = computeLineType(key);
				if (lineType == null) {
					continue;
				}
				switch (lineType) {
				case HOSTNAME:
					data.setHostName(value);
					break;
				case PID:
					data.setProcessId(value);
					break;
				case APPNAME:
					data.setAppName(value);
					break;				
				case WHOAMI:
					data.setWhoami(value);
					break;
				case TIMESTAMP:
					data.setTimeStamp(value);
					break;
				case JAVA_VERSION:
					data.setJavaVersion(value);
					break;
				case OS_VERSION:
					data.setOSVersion(value);
					break;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse metadata: " + ExceptionUtil.getDetails(e));
		}
		
		return data;
	}

	public static LineType computeLineType(String value) {
		return LineType.fromText(value);
	}

	public static final int EQUALS_LEN =  EQUALS.length();
	
	/**
	 * Returns null when ParserUtil throws or returns null, since trim on null also throws into the
	 * catch. A null key then maps to no LineType, and the line is skipped.
	 */
	public static String getKey(String line) {
		try {
			String key =   ParserUtil.ploughFromStart(line,  EQUALS);
			return key.trim();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getValue(String line) {
		try {
			String value =	ParserUtil.plough(line,  EQUALS,  EQUALS_LEN);
			return value.trim();
		} catch (Exception e) {
			return null;
		}
	}
}
