// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.internal.snapshot;

import org.eclipse.mat.query.IQueryContext;
import org.eclipse.mat.snapshot.ISnapshot;

public class SnapshotQueryContext implements IQueryContext {
	public SnapshotQueryContext(ISnapshot snapshot) {
	}
}
