/*
 * Authorizes API keys against the Properties held by KeyRegistryFileLoader, fetching them on every
 * call so that its reset and init take effect at once.
 */
package com.renvalor.framework.acl;

import com.renvalor.util.StringUtil;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeyRegistry {

	private static final Logger s_logger = LogManager.getLogger(KeyRegistry.class);

	public static boolean isAuthorized(String apiKey) {

		// Blank keys, or a registry cleared by reset, are refused; any present key passes whatever
		// its stored value.
		if (!StringUtil.isValid(apiKey)) {
			return Boolean.FALSE;
		}

		Properties keyRegistry = KeyRegistryFileLoader.getKeyRegistry();
		if (keyRegistry == null) {
			return Boolean.FALSE;
		}

		Object value = keyRegistry.get(apiKey);
		return value != null;
	}

	public static boolean exists() {
		Properties keyRegistry = KeyRegistryFileLoader.getKeyRegistry();

		return (keyRegistry != null && keyRegistry.size() != 0) ? Boolean.TRUE : Boolean.FALSE;
	}

}
