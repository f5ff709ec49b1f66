package com.renvalor.ycrash.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Kernel settings (sysctl -a output), in output order.
 */
public class KernelData {

	private Map<String, String> parameters = new LinkedHashMap<String, String>();

	/**
	 * @return value per setting name, as in vm.swappiness=60.
	 */
	public Map<String, String> getParameters() {
		return parameters;
	}
}
