package com.renvalor.util;

import com.websina.license.LicenseManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The offering this instance runs as. It comes only from the licence (feature "AppOffering");
 * without a licence that grants one, the instance is FREE.
 */
public enum AppOfferingEnum {
	FREE, TRIAL, ENTERPRISE, ENTERPRISE_HOSTED;

	private static final Logger s_logger = LogManager.getLogger(AppOfferingEnum.class);

	public static final String OFFERING = "AppOffering";
	/**
	 * Licence feature with the incident and agent limits: "IC=n, AC=m, ENTERPRISE".
	 */
	public static final String FEATURE_1 = "Feature_1";
	/**
	 * Licence feature naming the client an enterprise-hosted instance runs for.
	 */
	public static final String FEATURE_2 = "Feature_2";

	private static volatile AppOfferingEnum s_offering;

	public static AppOfferingEnum getOffering() {
		if (s_offering == null) {
			s_offering = readOffering();
		}
		return s_offering;
	}

	private static AppOfferingEnum readOffering() {
		try {
			String offering = LicenseManager.getInstance().getFeature(OFFERING);
			if (StringUtil.isValid(offering)) {
				return AppOfferingEnum.valueOf(offering.trim().toUpperCase());
			}
		} catch (Exception e) {
			s_logger.info("No licensed offering, running as " + FREE + " - " + ExceptionUtil.getBriefDetails(e));
		}
		return FREE;
	}

	public static boolean isFree() {
		return getOffering() == FREE;
	}

	public static boolean isTrial() {
		return getOffering() == TRIAL;
	}

	public static boolean isEnterprise() {
		return getOffering() == ENTERPRISE;
	}

	public static boolean isEnterpriseHosted() {
		return getOffering() == ENTERPRISE_HOSTED;
	}

	/**
	 * @return the licensed client of an enterprise-hosted instance, else null.
	 */
	public static String getEnterpriseHostClient() {
		try {
			return isEnterpriseHosted() ? LicenseManager.getInstance().getFeature(FEATURE_2) : null;
		} catch (Exception e) {
			s_logger.error("Failed to read the enterprise host client - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
}
