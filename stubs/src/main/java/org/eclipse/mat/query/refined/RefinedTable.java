// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.query.refined;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.mat.query.Column;
import org.eclipse.mat.query.IResultTable;

public class RefinedTable extends RefinedStructuredResult {
	private final List<?> rows;

	RefinedTable(IResultTable table, int sortColumn, Column.SortDirection direction) {
		super(table, sortColumn, direction);
		List<Object> all = new ArrayList<>();
		for (int i = 0; i < table.getRowCount(); i++) {
			all.add(table.getRow(i));
		}
		this.rows = sorted(all);
	}

	public List<?> getRows() {
		return rows;
	}

	public int getRowCount() {
		return rows.size();
	}

	public Object getRow(int index) {
		return rows.get(index);
	}
}
