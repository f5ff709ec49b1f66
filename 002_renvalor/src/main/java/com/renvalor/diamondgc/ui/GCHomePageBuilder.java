package com.renvalor.diamondgc.ui;

import com.renvalor.util.URLBuilder;

import javax.servlet.http.HttpServletRequest;

public class GCHomePageBuilder {

	/**
	 * The page's absolute address, as in "http://host:8080/ctx/yc-index.jsp" for "yc-index.jsp".
	 */
	public static String getURLWithPrefix(HttpServletRequest request, String url) {
		return URLBuilder.urlPrefix(request) + "/" + url;
	}
}
