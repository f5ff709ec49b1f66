// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.parser.model;

import org.eclipse.mat.parser.internal.SnapshotImpl;
import org.eclipse.mat.snapshot.model.IPrimitiveArray;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.PrimitiveArrayInstance;

public class PrimitiveArrayImpl extends AbstractObjectImpl implements IPrimitiveArray {
	public PrimitiveArrayImpl(SnapshotImpl snapshot, int objectId, Instance instance) {
		super(snapshot, objectId, instance);
	}

	public int getLength() {
		return ((PrimitiveArrayInstance) instance).getLength();
	}

	public int getType() {
		String name = instance.getJavaClass().getName();
		return SnapshotImpl.typeCode(name.substring(0, name.length() - 2));
	}

	/** The element as a boxed primitive. */
	public Object getValueAt(int index) {
		String name = instance.getJavaClass().getName();
		return SnapshotImpl.value(name.substring(0, name.length() - 2),
				(String) ((PrimitiveArrayInstance) instance).getValues().get(index));
	}
}
