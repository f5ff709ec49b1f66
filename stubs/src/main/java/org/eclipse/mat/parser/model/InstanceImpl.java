// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.parser.model;

import java.util.Collections;
import java.util.List;

import org.eclipse.mat.parser.internal.SnapshotImpl;
import org.eclipse.mat.snapshot.model.Field;
import org.eclipse.mat.snapshot.model.IInstance;
import org.netbeans.lib.profiler.heap.Instance;

public class InstanceImpl extends AbstractObjectImpl implements IInstance {
	public InstanceImpl(SnapshotImpl snapshot, int objectId, Instance instance) {
		super(snapshot, objectId, instance);
	}

	public int getClassId() {
		return getClazz().getObjectId();
	}

	public List<Field> getFields() {
		return instance != null ? fields(instance.getFieldValues()) : Collections.emptyList();
	}

	@Override
	public String getClassSpecificName() {
		return instance != null ? snapshot.describe(instance) : "<system class loader>";
	}
}
