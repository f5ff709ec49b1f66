package com.renvalor.ycrash.entity.ps;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The processes of ps output, keyed by process id.
 */
public class PSTable {

	private Map<Long, PSData> psDatas = new LinkedHashMap<Long, PSData>();

	public Map<Long, PSData> getPSDatas() {
		return psDatas;
	}
}
