package com.renvalor.ycrash.entity.top.analysis;

import java.util.Map;

/**
 * What the analysis of top output found; here only its task table, keyed by process id (thread
 * id for top -H).
 */
public class TopAnalysisResult {

	private Map<Long, TaskTableRow> table;

	public Map<Long, TaskTableRow> getTable() {
		return table;
	}

	public void setTable(Map<Long, TaskTableRow> table) {
		this.table = table;
	}
}
