package com.renvalor.ycrash.report;

import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Orders the rows of the top page's process table.
 */
public class TopTableSorter {

	/**
	 * The column the table is ordered by, highest first.
	 */
	public enum Order {
		CPU, MEMORY, TIME;
	}

	/**
	 * @return a new list of the rows, highest CPU, memory or CPU time first (CPU for a null order)
	 */
	public static List<TaskTableRow> sort(Order order, List<TaskTableRow> rows) {
		Comparator<TaskTableRow> comparator;
		if (order == Order.MEMORY) {
			comparator = Comparator.comparingDouble(TaskTableRow::getMemory);
		} else if (order == Order.TIME) {
			comparator = Comparator.comparingDouble(TaskTableRow::getDurationInms);
		} else {
			comparator = Comparator.comparingDouble(TaskTableRow::getCpu);
		}
		List<TaskTableRow> sorted = new ArrayList<>(rows);
		sorted.sort(comparator.reversed());
		return sorted;
	}
}
