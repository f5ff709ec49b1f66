package com.renvalor.common.pagination.entity;

import java.util.List;

/**
 * One page of rows for a report table (the reply DataTables reads): the rows, how many rows the
 * query has and how many this page holds, and whether it succeeded. reportDataExists turns false
 * when the report behind the table could not be loaded at all.
 */
public class PaginationResponse {
	private boolean status;
	private String error;
	private List<?> data;
	private long recordsTotal;
	private long recordsFiltered;
	private boolean reportDataExists = true;

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public List<?> getData() {
		return data;
	}

	public void setData(List<?> data) {
		this.data = data;
	}

	public long getRecordsTotal() {
		return recordsTotal;
	}

	public void setRecordsTotal(long recordsTotal) {
		this.recordsTotal = recordsTotal;
	}

	public long getRecordsFiltered() {
		return recordsFiltered;
	}

	public void setRecordsFiltered(long recordsFiltered) {
		this.recordsFiltered = recordsFiltered;
	}

	public boolean isReportDataExists() {
		return reportDataExists;
	}

	public void setReportDataExists(boolean reportDataExists) {
		this.reportDataExists = reportDataExists;
	}
}
