// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.snapshot;

import org.eclipse.mat.SnapshotException;

public interface IPathsFromGCRootsComputer {
	/** The next path as object ids, the object first and the GC root last; null when none is left. */
	int[] getNextShortestPath() throws SnapshotException;
}
