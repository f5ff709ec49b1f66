// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.parser.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.mat.parser.internal.SnapshotImpl;
import org.eclipse.mat.snapshot.model.Field;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.util.IProgressListener;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.JavaClass;

public class ClassImpl extends AbstractObjectImpl implements IClass {
	private final JavaClass javaClass;

	public ClassImpl(SnapshotImpl snapshot, int objectId, Instance instance, JavaClass javaClass) {
		super(snapshot, objectId, instance);
		this.javaClass = javaClass;
	}

	public String getName() {
		return javaClass.getName();
	}

	@Override
	public String getTechnicalName() {
		return "class " + getName() + " @ 0x" + Long.toHexString(getObjectAddress());
	}

	@Override
	public long getObjectAddress() {
		return javaClass.getJavaClassId();
	}

	public IClass getSuperClass() {
		JavaClass superClass = javaClass.getSuperClass();
		return superClass != null ? snapshot.classImpl(superClass) : null;
	}

	public int getClassLoaderId() {
		return snapshot.loaderId(javaClass);
	}

	public List<Field> getStaticFields() {
		return fields(javaClass.getStaticFieldValues());
	}

	public List<IClass> getAllSubclasses() {
		List<IClass> all = new ArrayList<>();
		for (Object sub : javaClass.getSubClasses()) {
			ClassImpl subClass = snapshot.classImpl((JavaClass) sub);
			all.add(subClass);
			all.addAll(subClass.getAllSubclasses());
		}
		return all;
	}

	public int[] getObjectIds() {
		int[] ids = new int[javaClass.getInstancesCount()];
		int n = 0;
		for (Iterator<?> it = javaClass.getInstancesIterator(); it.hasNext() && n < ids.length;) {
			ids[n++] = snapshot.idOf(((Instance) it.next()).getInstanceId());
		}
		return ids;
	}

	/**
	 * All three arguments are ignored in this stub and the snapshot value is returned as is,
	 * unlike MAT, where they decide whether a missing value is computed or only approximated.
	 */
	public long getRetainedHeapSizeOfObjects(boolean calculateIfNotAvailable, boolean approximation,
			IProgressListener listener) {
		return snapshot.retainedHeapSizeOfObjects(objectId);
	}

	public JavaClass getJavaClass() {
		return javaClass;
	}
}
