package com.renvalor.framework.license;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.websina.license.LicenseManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * How the licence limits users: not at all, or to a number of concurrent sessions. It comes only
 * from the licence feature "UserLicense" ("CONCURRENT=n"); without it, users are not limited.
 */
public enum UserLicenseLimit {
	UNLIMITED, CONCURRENT;

	private static final Logger s_logger = LogManager.getLogger(UserLicenseLimit.class);

	public static final String USER_LICENSE = "UserLicense";

	public static UserLicenseLimit getUserLicenseType() {
		String feature = readFeature();
		return StringUtil.isValid(feature) && feature.startsWith(CONCURRENT.name()) ? CONCURRENT : UNLIMITED;
	}

	/**
	 * @return the number of concurrent sessions the licence grants; 0 when it grants none.
	 */
	public static int getConcurrentLimit() {
		try {
			String feature = readFeature();
			if (getUserLicenseType() == CONCURRENT) {
				return Integer.parseInt(feature.substring(feature.indexOf('=') + 1).trim());
			}
		} catch (Exception e) {
			s_logger.error("Failed to read the concurrent user limit - " + ExceptionUtil.getDetails(e));
		}
		return 0;
	}

	private static String readFeature() {
		String feature = LicenseManager.getInstance().getFeature(USER_LICENSE);
		return feature != null ? feature.trim() : null;
	}
}
