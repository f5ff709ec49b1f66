// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.query.refined;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.mat.query.Column;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IResult;
import org.eclipse.mat.query.IStructuredResult;

/** A structured result whose rows are sorted by one column, when a sort column is set. */
public abstract class RefinedStructuredResult implements IResult {
	protected final IStructuredResult subject;
	private final int sortColumn;
	private final Column.SortDirection direction;

	RefinedStructuredResult(IStructuredResult subject, int sortColumn, Column.SortDirection direction) {
		this.subject = subject;
		this.sortColumn = sortColumn;
		this.direction = direction;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected List<?> sorted(List<?> rows) {
		List<Object> list = new ArrayList<>(rows);
		if (sortColumn >= 0) {
			Comparator<Object> c = Comparator.comparing(row -> (Comparable) subject.getColumnValue(row, sortColumn),
					Comparator.nullsFirst(Comparator.naturalOrder()));
			list.sort(direction == Column.SortDirection.DESC ? c.reversed() : c);
		}
		return list;
	}

	public Object getColumnValue(Object row, int columnIndex) {
		return subject.getColumnValue(row, columnIndex);
	}

	public IContextObject getContext(Object row) {
		return subject.getContext(row);
	}
}
