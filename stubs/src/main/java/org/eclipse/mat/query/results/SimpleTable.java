// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.query.results;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IResultTable;

/** A result table given by functions over its rows, which have no children. */
public class SimpleTable extends SimpleTree implements IResultTable {
	public SimpleTable(String[] columns, List<?> rows, BiFunction<Object, Integer, Object> values,
			Function<Object, IContextObject> contexts) {
		super(columns, rows, row -> null, values, contexts);
	}

	public int getRowCount() {
		return getElements().size();
	}

	public Object getRow(int rowId) {
		return getElements().get(rowId);
	}
}
