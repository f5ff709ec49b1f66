package com.renvalor.framework.api.regression;

import com.renvalor.entity.Org;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.StorageConfigurations;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the regression-test endpoints. They are reachable only through RTFilter (the rtApis
 * system property), so a request that gets here is authorized; payloads stay local.
 */
public abstract class RTBaseAPIServlet extends APIServlet {

	public static final String RT_XML_ROOT_ELEMENT = "rtResponse";

	@Override
	public boolean canUploadToS3() {
		return Boolean.FALSE;
	}

	@Override
	public AuthData isTxnAuthorized(HttpServletRequest request, HttpServletResponse response, AcceptType acceptType,
			String rootElement) {
		return new AuthData(Boolean.TRUE);
	}

	@Override
	public String getBucketName(HttpServletRequest request) {
		return StorageConfigurations.bucketName();
	}

	@Override
	public String getDefaultBucketName(Org org) {
		return StorageConfigurations.bucketName();
	}

	@Override
	public String getXMLRootElement() {
		return RT_XML_ROOT_ELEMENT;
	}
}
