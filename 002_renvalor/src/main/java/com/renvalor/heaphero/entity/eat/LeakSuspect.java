package com.renvalor.heaphero.entity.eat;

import com.elnoza.model.leaksuspect.Record;

import java.util.List;

/**
 * The leak suspects as the report shows them: the suspects as HTML table rows, the chart of the heap they take, and the suspects themselves.
 */
public class LeakSuspect {
	private String tableData;
	private Chart chart;
	private List<Record> records;

	public String getTableData() {
		return tableData;
	}

	public void setTableData(String tableData) {
		this.tableData = tableData;
	}

	public Chart getChart() {
		return chart;
	}

	public void setChart(Chart chart) {
		this.chart = chart;
	}

	public List<Record> getRecords() {
		return records;
	}

	public void setRecords(List<Record> records) {
		this.records = records;
	}
}
