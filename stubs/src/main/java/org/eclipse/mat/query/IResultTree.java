// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.query;

import java.util.List;

public interface IResultTree extends IStructuredResult {
	List<?> getElements();

	List<?> getChildren(Object parent);

	boolean hasChildren(Object element);
}
