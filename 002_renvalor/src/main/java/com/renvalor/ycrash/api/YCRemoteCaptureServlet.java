package com.renvalor.ycrash.api;

import com.websina.license.LicenseManager;

/**
 * Remote capture. Only the licensee name, which names the default OU, is used by the program.
 */
public class YCRemoteCaptureServlet {

	public static final String LICENSEE = "Licensee";

	/**
	 * @return the licensee the licence names, or null when no licence grants one.
	 */
	public static String getLicenseeName() {
		return LicenseManager.getInstance().getFeature(LICENSEE);
	}
}
