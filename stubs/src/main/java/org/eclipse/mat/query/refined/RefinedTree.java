// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.query.refined;

import java.util.List;

import org.eclipse.mat.query.Column;
import org.eclipse.mat.query.IResultTree;

public class RefinedTree extends RefinedStructuredResult {
	RefinedTree(IResultTree tree, int sortColumn, Column.SortDirection direction) {
		super(tree, sortColumn, direction);
	}

	public List<?> getElements() {
		return sorted(((IResultTree) subject).getElements());
	}

	public List<?> getChildren(Object parent) {
		return sorted(((IResultTree) subject).getChildren(parent));
	}
}
