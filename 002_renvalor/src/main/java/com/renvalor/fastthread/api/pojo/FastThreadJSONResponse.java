package com.renvalor.fastthread.api.pojo;

import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.pojo.Problem;

import java.util.List;

/**
 * The thread-dump API response: the problems found by comparing the dumps, and one report per
 * dump.
 */
public class FastThreadJSONResponse extends BaseJSONResponse {

	private List<Problem> problem;
	private List<ThreadDumpReport> threadDumpReport;

	public List<Problem> getProblem() {
		return problem;
	}

	public void setProblem(List<Problem> problem) {
		this.problem = problem;
	}

	public List<ThreadDumpReport> getThreadDumpReport() {
		return threadDumpReport;
	}

	public void setThreadDumpReport(List<ThreadDumpReport> threadDumpReport) {
		this.threadDumpReport = threadDumpReport;
	}
}
