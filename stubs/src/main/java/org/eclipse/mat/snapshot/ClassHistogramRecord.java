// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.snapshot;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.util.IProgressListener;

/**
 * Unlike MAT's record, this one holds no retained size, so calculateRetainedSize asks the class
 * again on every call.
 */
public class ClassHistogramRecord extends HistogramRecord {
	private final int classId;

	public ClassHistogramRecord(String label, int classId, long numberOfObjects, long usedHeapSize) {
		super(label, numberOfObjects, usedHeapSize);
		this.classId = classId;
	}

	public int getClassId() {
		return classId;
	}

	public long calculateRetainedSize(ISnapshot snapshot, boolean calculateIfNotAvailable, boolean approximation,
			IProgressListener listener) throws SnapshotException {
		return ((IClass) snapshot.getObject(classId)).getRetainedHeapSizeOfObjects(calculateIfNotAvailable,
				approximation, listener);
	}
}
