// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.snapshot.model;

public interface IObjectArray extends IObject {
	int getLength();

	/** Addresses of the elements from offset on; 0 for a null element. */
	long[] getReferenceArray(int offset, int length);
}
