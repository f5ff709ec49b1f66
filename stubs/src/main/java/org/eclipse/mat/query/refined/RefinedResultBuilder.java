// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.query.refined;

import org.eclipse.mat.query.Column;
import org.eclipse.mat.query.IQueryContext;
import org.eclipse.mat.query.IResultTable;
import org.eclipse.mat.query.IResultTree;
import org.eclipse.mat.query.IStructuredResult;

public class RefinedResultBuilder {
	private final IStructuredResult result;
	private int sortColumn = -1;
	private Column.SortDirection direction;

	public RefinedResultBuilder(IQueryContext context, IResultTree tree) {
		this.result = tree;
	}

	public RefinedResultBuilder(IQueryContext context, IResultTable table) {
		this.result = table;
	}

	public void setSortOrder(int columnIndex, Column.SortDirection direction) {
		this.sortColumn = columnIndex;
		this.direction = direction;
	}

	/** Gives a RefinedTable for a table and a RefinedTree for a tree. */
	public RefinedStructuredResult build() {
		if (result instanceof IResultTable) {
			return new RefinedTable((IResultTable) result, sortColumn, direction);
		}
		return new RefinedTree((IResultTree) result, sortColumn, direction);
	}
}
