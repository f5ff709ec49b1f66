/*
 * Stand-in for the licence library's com.websina.license.LicenseManager, which no registry serves.
 * It always refuses: no licence is ever loaded and no feature is ever granted.
 */
package com.websina.license;

public class LicenseManager {

	private static final LicenseManager INSTANCE = new LicenseManager();

	private LicenseManager() {
	}

	public static LicenseManager getInstance() {
		return INSTANCE;
	}

	/**
	 * @return always null: the feature is not granted.
	 */
	public String getFeature(String name) {
		return null;
	}
}
