// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.parser.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.mat.parser.internal.SnapshotImpl;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.Field;
import org.eclipse.mat.snapshot.model.GCRootInfo;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.ObjectReference;
import org.netbeans.lib.profiler.heap.FieldValue;
import org.netbeans.lib.profiler.heap.Instance;

/** An object of the heap dump, read through the NetBeans profiler heap library. */
public abstract class AbstractObjectImpl implements IObject {
	protected final SnapshotImpl snapshot;
	protected final int objectId;
	/** Null only for the <system class loader> object. */
	protected final Instance instance;

	protected AbstractObjectImpl(SnapshotImpl snapshot, int objectId, Instance instance) {
		this.snapshot = snapshot;
		this.objectId = objectId;
		this.instance = instance;
	}

	public int getObjectId() {
		return objectId;
	}

	public long getObjectAddress() {
		return instance != null ? instance.getInstanceId() : 0;
	}

	public IClass getClazz() {
		return snapshot.classOf(instance);
	}

	public String getTechnicalName() {
		return getClazz().getName() + " @ 0x" + Long.toHexString(getObjectAddress());
	}

	public String getDisplayName() {
		String name = getClassSpecificName();
		return name != null ? getTechnicalName() + "  " + name : getTechnicalName();
	}

	/**
	 * Always null in this stub, so getDisplayName falls back to the bare technical name unless a
	 * subclass overrides it, unlike MAT, which looks up a class-specific name through its
	 * registered name resolvers.
	 */
	public String getClassSpecificName() {
		return null;
	}

	public long getUsedHeapSize() {
		return instance != null ? instance.getSize() : 0;
	}

	public long getRetainedHeapSize() {
		return snapshot.retainedHeapSize(objectId);
	}

	public GCRootInfo[] getGCRootInfo() {
		return snapshot.gcRootInfo(objectId);
	}

	public ISnapshot getSnapshot() {
		return snapshot;
	}

	protected List<Field> fields(List<?> values) {
		List<Field> fields = new ArrayList<>(values.size());
		for (Object o : values) {
			FieldValue v = (FieldValue) o;
			String type = v.getField().getType().getName();
			Object value = SnapshotImpl.value(type, v.getValue());
			if (value instanceof Long && "object".equals(type)) {
				value = (Long) value == 0 ? null : new ObjectReference(snapshot, (Long) value);
			}
			fields.add(new Field(v.getField().getName(), SnapshotImpl.typeCode(type), value));
		}
		return fields;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof AbstractObjectImpl && ((AbstractObjectImpl) other).objectId == objectId;
	}

	@Override
	public int hashCode() {
		return objectId;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
