package com.renvalor.ycrash.analyzer;

import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;

import java.util.Comparator;

/**
 * Orders task table rows by average CPU, highest first.
 */
public class CPUSorter implements Comparator<TaskTableRow> {

	@Override
	public int compare(TaskTableRow row1, TaskTableRow row2) {
		return Float.compare(row2.getCpu(), row1.getCpu());
	}
}
