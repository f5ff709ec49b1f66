// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.snapshot.model;

import java.util.List;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.util.IProgressListener;

public interface IClass extends IObject {
	String getName();

	IClass getSuperClass();

	int getClassLoaderId();

	/** Static fields; names starting with "<" are pseudo fields such as the class loader. */
	List<Field> getStaticFields();

	List<IClass> getAllSubclasses();

	int[] getObjectIds() throws SnapshotException;

	long getRetainedHeapSizeOfObjects(boolean calculateIfNotAvailable, boolean approximation,
			IProgressListener listener) throws SnapshotException;
}
