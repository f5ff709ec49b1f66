/*
 * Grants access to an API key when it appears in ACL properties that FileUtil loads once, at class
 * initialization; nothing in this class reloads them.
 */
package com.renvalor.framework.acl;

import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.util.Properties;

public class ACLFileStorage {

	private static Properties ACLProperties = readFromFile();

	public static boolean isAuthorized(String apiKey) {
		if (!StringUtil.isValid(apiKey)) {
			return Boolean.FALSE;
		}
		Object value = ACLProperties.get(apiKey);
		return value != null;
	}

	private static Properties readFromFile() {
		return FileUtil.loadACLProperties();
	}

	public static boolean fileExist() {
		return FileUtil.fileExistsInClasspath("acl.xml");
	}

}
