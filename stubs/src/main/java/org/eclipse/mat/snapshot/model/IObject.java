// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.snapshot.model;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.snapshot.ISnapshot;

public interface IObject {
	/** Basic type codes, as used by Field.getType and IPrimitiveArray.getType. */
	interface Type {
		int OBJECT = 2;
		int BOOLEAN = 4;
		int CHAR = 5;
		int FLOAT = 6;
		int DOUBLE = 7;
		int BYTE = 8;
		int SHORT = 9;
		int INT = 10;
		int LONG = 11;
	}

	int getObjectId();

	long getObjectAddress();

	IClass getClazz();

	/** Technical name plus the class-specific name, when there is one. */
	String getDisplayName();

	/** Class name and address, e.g. "java.lang.String @ 0x7f001234"; "class X @ 0x..." for a class. */
	String getTechnicalName();

	/** The value that describes the object, e.g. a string's text or a thread's name; null if none. */
	String getClassSpecificName();

	long getUsedHeapSize();

	long getRetainedHeapSize();

	/** The GC root records of this object, or null when it is no GC root. */
	GCRootInfo[] getGCRootInfo() throws SnapshotException;

	ISnapshot getSnapshot();
}
