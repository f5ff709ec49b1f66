/*
 * Wraps a map from property name to value; the getter returns the stored map itself, which is null
 * until it is set.
 */
package com.elnoza.model.systemproperties;

import java.util.Map;

public class SystemProperties {
	private Map<String, String> properties;

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}
}
