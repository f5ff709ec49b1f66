package com.renvalor.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test hook: a process-wide map that tests fill. With nothing set, isTest() is false and the
 * program runs as usual.
 */
public class TContext {

	public static final String TEST = "test";
	public static final String STORAGE_PATH = "storagePath";
	public static final String PARITY_DEAL_RESPONSE = "parityDealResponse";

	private static final Map<String, Object> s_context = new ConcurrentHashMap<>();

	private TContext() {
	}

	public static Map<String, Object> getTContext() {
		return s_context;
	}

	public static boolean isTest() {
		return Boolean.TRUE.equals(s_context.get(TEST));
	}

	public static String storagePath() {
		return (String) s_context.get(STORAGE_PATH);
	}

	/**
	 * @return the discount service's test answer: the one a test set, else the parityDealResponse
	 *         system property (runs set it, so that no run calls the service).
	 */
	public static String getTestParityDealResponse() {
		String response = (String) s_context.get(PARITY_DEAL_RESPONSE);
		return response != null ? response : System.getProperty(PARITY_DEAL_RESPONSE);
	}
}
