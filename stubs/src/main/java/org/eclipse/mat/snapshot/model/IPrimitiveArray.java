// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.snapshot.model;

public interface IPrimitiveArray extends IObject {
	int getLength();

	/** One of the IObject.Type codes. */
	int getType();

	Object getValueAt(int index);
}
