// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.snapshot;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;

/**
 * An opened heap dump. Objects and classes have int ids from 0 on; the boot class loader is the
 * "<system class loader>" object at address 0. Safe for use from several threads.
 */
public interface ISnapshot {
	SnapshotInfo getSnapshotInfo();

	IObject getObject(int objectId) throws SnapshotException;

	int mapAddressToId(long objectAddress) throws SnapshotException;

	boolean isGCRoot(int objectId);

	/** The object's class first, then the objects its fields or elements point at, each once. */
	int[] getOutboundReferentIds(int objectId) throws SnapshotException;

	int[] getInboundRefererIds(int objectId) throws SnapshotException;

	/** Excluded references are given by the referring class and its field names. */
	IPathsFromGCRootsComputer getPathsFromGCRoots(int objectId, Map<IClass, Set<String>> excludeList)
			throws SnapshotException;

	/** -1 for an object that no other object dominates, and for an object no GC root reaches. */
	int getImmediateDominatorId(int objectId) throws SnapshotException;

	Collection<IClass> getClassesByName(String name, boolean includeSubClasses) throws SnapshotException;
}
