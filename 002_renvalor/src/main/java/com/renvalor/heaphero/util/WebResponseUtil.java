package com.renvalor.heaphero.util;

import com.google.gson.Gson;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.reporter.WebResponseBuilder;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stores and reads back the web results of a heap dump analysis: a JSON file beside the dump,
 * named after the dump's zip with ".json" added.
 */
public class WebResponseUtil {
	private static final Logger s_logger = LogManager.getLogger(WebResponseUtil.class);

	public static final String JSON_EXTENSION = ".json";

	public static void writeToDisk(WebResponse webResponse, HDMetaData metaData) {
		try {
			FileUtil.writeReport(metaData.getLocalJSONFilePath(), new Gson().toJson(webResponse));
		} catch (Exception e) {
			s_logger.error("Failed to write the heap dump web response - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * True when the results carry no readable timestamp: they were stored before results were
	 * stamped, so the dump is analysed again.
	 */
	public static boolean timestampExpired(WebResponse webResponse) {
		if (webResponse == null || !StringUtil.isValid(webResponse.timestamp)) {
			return Boolean.TRUE;
		}
		try {
			new SimpleDateFormat(WebResponseBuilder.TIMESTAMP_FORMAT).parse(webResponse.timestamp);
			return Boolean.FALSE;
		} catch (ParseException e) {
			return Boolean.TRUE;
		}
	}

	/** The stored dump (its zip) the results file belongs to: the path without ".json". */
	public static String getHeapDumpFilePath(String jsonFilePath) {
		if (jsonFilePath != null && jsonFilePath.endsWith(JSON_EXTENSION)) {
			return jsonFilePath.substring(0, jsonFilePath.length() - JSON_EXTENSION.length());
		}
		return jsonFilePath;
	}
}
