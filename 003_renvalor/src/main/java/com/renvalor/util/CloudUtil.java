package com.renvalor.util;

import com.renvalor.entity.Org;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Cloud deployment helpers. The cloudInstance system property names the role of this instance:
 * "dashboard" or "receiver"; unset means a plain (non-cloud) instance.
 */
public class CloudUtil {

	public static final String CLOUD_INSTANCE = "cloudInstance";
	public static final String DASHBOARD = "dashboard";
	public static final String RECEIVER = "receiver";
	public static final String ORG = "org";

	private CloudUtil() {
	}

	public static boolean isDashboardInstance() {
		return DASHBOARD.equalsIgnoreCase(System.getProperty(CLOUD_INSTANCE));
	}

	public static boolean isReceiverInstance() {
		return RECEIVER.equalsIgnoreCase(System.getProperty(CLOUD_INSTANCE));
	}

	/**
	 * @return the request's "org" attribute, else the session's; null for a null request or when
	 *         neither is set.
	 */
	public static Org getOrg(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		Object org = request.getAttribute(ORG);
		if (org == null) {
			HttpSession session = request.getSession(false);
			org = session != null ? session.getAttribute(ORG) : null;
		}
		return org instanceof Org ? (Org) org : null;
	}

	public static void setOrgInSession(Org org, HttpServletRequest request) {
		request.getSession().setAttribute(ORG, org);
	}

	/**
	 * Hands the parent's org to a child request built from it.
	 */
	public static void setOrgInChildRequest(HttpServletRequest request, MockHttpServletRequest childRequest) {
		Org org = getOrg(request);
		if (org != null) {
			childRequest.setAttribute(ORG, org);
		}
	}

	/**
	 * @return the prefix of report links sent out; the given prefix, as no separate report host
	 *         is configured.
	 */
	public static String getCloudReportPrefix(String urlPrefix) {
		return urlPrefix;
	}

	/**
	 * @return the URL with its host as given, as no separate report host is configured.
	 */
	public static String replaceHost(String url) {
		return url;
	}

	/**
	 * @return the org name taken from an e-mail's domain: "jo@acme.example" gives "acme"; only
	 *         letters and digits are kept.
	 */
	public static String getOrgName(String email) {
		String domain = email.substring(email.lastIndexOf('@') + 1);
		int dot = domain.indexOf('.');
		String name = dot > 0 ? domain.substring(0, dot) : domain;
		return TextUtil.removeNonAlphanumeric(name).toLowerCase();
	}

	/**
	 * @return the SQL that finds the newest org named "<orgName>-n". The name holds only letters
	 *         and digits (getOrgName).
	 */
	public static String buildQuery(String orgName) {
		return "SELECT org_name FROM org WHERE org_name LIKE '" + TextUtil.removeNonAlphanumeric(orgName)
				+ "-%' ORDER BY org_id DESC LIMIT 1";
	}

	/**
	 * @return the next name after the newest one: ("acme", "acme-3") gives "acme-4".
	 */
	public static String reBuildOrgName(String orgName, String dbOrgName) {
		int count = 0;
		try {
			count = Integer.parseInt(dbOrgName.substring(dbOrgName.lastIndexOf('-') + 1));
		} catch (Exception e) {
			count = 0;
		}
		return orgName + "-" + (count + 1);
	}

	/**
	 * @return the org's storage folder (its OU): the org id, AES-encrypted and base64-encoded, as
	 *         the receiver stores it.
	 */
	public static String getFolderName(int orgId) {
		return CodecUtil.base64Encode(AESUtil.encrypt(String.valueOf(orgId), "AES_KEY_PLACEHOLDER"));
	}
}
