// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.parser.model;

import java.util.List;

import org.eclipse.mat.parser.internal.SnapshotImpl;
import org.eclipse.mat.snapshot.model.IObjectArray;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.ObjectArrayInstance;

public class ObjectArrayImpl extends AbstractObjectImpl implements IObjectArray {
	public ObjectArrayImpl(SnapshotImpl snapshot, int objectId, Instance instance) {
		super(snapshot, objectId, instance);
	}

	public int getLength() {
		return ((ObjectArrayInstance) instance).getLength();
	}

	public long[] getReferenceArray(int offset, int length) {
		List<?> values = ((ObjectArrayInstance) instance).getValues();
		long[] addresses = new long[length];
		for (int i = 0; i < length; i++) {
			Instance element = (Instance) values.get(offset + i);
			addresses[i] = element != null ? element.getInstanceId() : 0;
		}
		return addresses;
	}
}
