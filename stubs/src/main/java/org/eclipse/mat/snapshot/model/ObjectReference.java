// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.snapshot.model;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.snapshot.ISnapshot;

public class ObjectReference {
	private final ISnapshot snapshot;
	private final long address;

	public ObjectReference(ISnapshot snapshot, long address) {
		this.snapshot = snapshot;
		this.address = address;
	}

	public long getObjectAddress() {
		return address;
	}

	public int getObjectId() throws SnapshotException {
		return snapshot.mapAddressToId(address);
	}

	public IObject getObject() throws SnapshotException {
		return snapshot.getObject(getObjectId());
	}
}
