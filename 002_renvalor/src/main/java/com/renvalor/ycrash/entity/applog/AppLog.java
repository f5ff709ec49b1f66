package com.renvalor.ycrash.entity.applog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An application log and what its analysis found.
 */
public class AppLog {

	private List<String> lines = new ArrayList<String>();
	private int errorCount;
	private Map<String, Integer> exceptions = new LinkedHashMap<String, Integer>();

	/**
	 * @return the log's lines that report an error or exception, with their stack traces.
	 */
	public List<String> getLines() {
		return lines;
	}

	/**
	 * @return the number of lines logged at ERROR, SEVERE or FATAL level.
	 */
	public int getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	/**
	 * @return per exception class, how many stack traces it starts.
	 */
	public Map<String, Integer> getExceptions() {
		return exceptions;
	}
}
