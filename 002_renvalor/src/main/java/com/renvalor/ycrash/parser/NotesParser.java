/*
 * Reads key=value lines of a notes file into a Notes record. Keys are matched to ErrorType
 * constants, except "tags", which is checked first by exact match and kept as text. CPU and memory
 * are read as Float, osType as an OSType constant, and every other known key as Integer. A value
 * that does not parse becomes null instead of ending the loop.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.common.entity.OSType;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.notes.Notes;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotesParser {
	private final static Logger s_logger = LogManager.getLogger(NotesParser.class);

	public static enum ErrorType {
		GC_ERROR("gcError"), TD_ERROR("tdError"), HEAP_ERROR("heapError"), TOP_ERROR("topError"), DISK_ERROR(
				"dfError"), DMESG_ERROR("dmesgError"), PING_ERROR("pingError"), APPLOG_ERROR("applogError"), TAGS("tags"), 
				IC("IC"),DC("DC"),JC("JC"),AC("AC"),CPU("CPU"),MEMORY("memory"),OSTYPE("osType");

		private String error;

		ErrorType(String error) {
			this.error = error;
		}

		/**
		 * Uses the same containment rule as MetaDataParser.LineType: "Error" gives GC_ERROR and
		 * "C" gives IC. Input that StringUtil.isValid rejects gives null.
		 */
		public static ErrorType fromText(String input) {
			if (!StringUtil.isValid(input)) {
				return null;
			}

			for (ErrorType errorType : ErrorType.values()) {
				if (errorType.error.contains(input)) {
					return errorType;
				}
			}

			return null;
		}

		public String getError() {
			return error;
		}

		/**
		 * Enum constants are single shared instances, so this changes the text that fromText
		 * matches for every later caller.
		 */
		public void setError(String error) {
			this.error = error;
		}
	};
	
	public static Notes parse(List<String> notesFileContent) {
		Notes notes = new Notes();
		
		try {
			for (String note : notesFileContent) {
				String key = MetaDataParser.getKey(note);
				// Tags must match exactly to be stored as text. A key like "tag" still maps to
				// TAGS through computeErrorType, but the switch has no TAGS case, so it is
				// ignored.
				if (ErrorType.TAGS.getError().equals(key)) {
					notes.setTags(MetaDataParser.getValue(note));
					continue;
				}
				
				ErrorType errorType = computeErrorType(key);
								
				if (null == errorType) {
					continue;
				}
				
				switch (errorType) {
				case GC_ERROR:
					notes.setGcError(getValue(note));
					break;
				case TD_ERROR:
					notes.setTdError(getValue(note));
					break;
				case HEAP_ERROR:
					notes.setHeapError(getValue(note));
					break;
				case TOP_ERROR:
					notes.setTopError(getValue(note));
					break;
				case DISK_ERROR:
					notes.setDiskError(getValue(note));
					break;
				case DMESG_ERROR:
					notes.setDmsegError(getValue(note));
					break;
				case APPLOG_ERROR:
					notes.setApplogError(getValue(note));
					break;
				case PING_ERROR:
					notes.setPingError(getValue(note));
					break;
				case IC:
					notes.setIC(getValue(note));
					break;
				case DC:
					notes.setDC(getValue(note));
					break;
				case JC:
					notes.setJC(getValue(note));
					break;
				case AC:
					notes.setAC(getValue(note));
					break;
				case CPU:
					notes.setCPU(getFloatValue(note));
					break;
				case MEMORY:
					notes.setMemory(getFloatValue(note));
					break;
				case OSTYPE:
					notes.setOSType(getOSType(note));
					break;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse notes: " + ExceptionUtil.getDetails(e));
		}
				
		return notes;		
	}

	public static ErrorType computeErrorType(String key) {
		return ErrorType.fromText(key);
	}

	/**
	 * Parses the value as Integer, so "1.5" or an empty value yields null rather than an
	 * exception.
	 */
	public static Integer getValue(String line) {
		try {
			String value =	ParserUtil.plough(line,  "=",  MetaDataParser.EQUALS_LEN);
			return Integer.valueOf(value.trim());
		} catch (Exception e) {
			return null;
		}
	}
	
	public static Float getFloatValue(String line) {
		try {
			String value =	ParserUtil.plough(line,  "=",  MetaDataParser.EQUALS_LEN);
			return Float.valueOf(value.trim());
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * OSType.valueOf needs the exact, case-sensitive constant name; any other text yields null.
	 */
	public static OSType getOSType(String line) {
		try {
			String value =	ParserUtil.plough(line,  "=",  MetaDataParser.EQUALS_LEN);
			return OSType.valueOf(value.trim());
		} catch (Exception e) {
			return null;
		}
	}
}
