// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.query;

public interface IStructuredResult extends IResult {
	Column[] getColumns();

	Object getColumnValue(Object row, int columnIndex);

	IContextObject getContext(Object row);
}
