package com.renvalor.framework.api;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.entity.Pair;
import com.renvalor.framework.acl.KeyRegistry;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.APIKeyBuilder;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the API servlets that take an API key. The key has the form "ou@key" (or just "key"):
 * the part before '@' names the organisation unit the data is stored under, the rest is the key
 * that must be registered, in key-registry.xml, in the api_access table, or as the licence's user
 * number.
 */
public abstract class BaseAPIServlet extends APIServlet {

	private static final Logger s_logger = LogManager.getLogger(BaseAPIServlet.class);

	public static final String OU_KEY_SEPARATOR = "@";

	/**
	 * Raw payloads go to remote storage when it is configured.
	 */
	@Override
	public boolean canUploadToS3() {
		return StorageConfigurations.isStorageConfigured();
	}

	@Override
	public AuthData isTxnAuthorized(HttpServletRequest request, HttpServletResponse response, AcceptType acceptType,
			String rootElement) {
		return isAuthorized(request, response, acceptType, rootElement);
	}

	@Override
	public String getBucketName(HttpServletRequest request) {
		return getDefaultBucketName(CloudUtil.getOrg(request));
	}

	/**
	 * Writes the error response (in the accept type) when the request is not authorized.
	 */
	public static AuthData isAuthorized(HttpServletRequest request, HttpServletResponse response, AcceptType acceptType,
			String rootElement) {
		return isAuthorized(request, response, acceptType, rootElement, NOT_AUTHORIZED, Boolean.TRUE);
	}

	/**
	 * @param message the reason given when a key is present but not registered; a missing key
	 *        gives API_KEY_MISSING
	 * @param writeResponse whether to write the error response when not authorized
	 * @return the result; when not authorized it carries the reason as its message
	 */
	public static AuthData isAuthorized(HttpServletRequest request, HttpServletResponse response, AcceptType acceptType,
			String rootElement, String message, boolean writeResponse) {
		AuthData authData = new AuthData(Boolean.FALSE);
		Pair<String, String> ouKey = extractOUKey(request);
		if (ouKey == null || !StringUtil.isValid(ouKey.el1)) {
			authData.setMessage(API_KEY_MISSING);
		} else if (KeyRegistry.isAuthorized(ouKey.el1) || ouKey.el1.equals(APIKeyBuilder.getUserNoFromLicense())) {
			authData.setAuthorized(Boolean.TRUE);
		} else {
			APIAccessData apiAccessData = selectAPIAccess(ouKey.el1);
			if (apiAccessData != null) {
				authData = new AuthData(Boolean.TRUE, apiAccessData);
			} else {
				authData.setMessage(message);
			}
		}
		if (!authData.isAuthorized() && writeResponse) {
			writeErrorResponse(response, null, authData.getMessage(), acceptType, rootElement);
		}
		return authData;
	}

	private static APIAccessData selectAPIAccess(String key) {
		try {
			return new APIAccessDAO().select(key);
		} catch (Exception e) {
			s_logger.error("Failed to look up the API key - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * @return the OU (null when the key names none) and the key of the request's API key, or null
	 *         when the request has no API key.
	 */
	public static Pair<String, String> extractOUKey(HttpServletRequest request) {
		String apiKey = getAPIKey(request);
		if (!StringUtil.isValid(apiKey)) {
			return null;
		}
		int index = apiKey.indexOf(OU_KEY_SEPARATOR);
		if (index < 0) {
			return new Pair<String, String>(null, apiKey);
		}
		return new Pair<String, String>(apiKey.substring(0, index), apiKey.substring(index + 1));
	}
}
