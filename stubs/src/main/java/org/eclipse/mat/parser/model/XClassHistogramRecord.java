// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.parser.model;

import org.eclipse.mat.snapshot.ClassHistogramRecord;

public class XClassHistogramRecord extends ClassHistogramRecord {
	public XClassHistogramRecord(String label, int classId, long numberOfObjects, long usedHeapSize) {
		super(label, classId, numberOfObjects, usedHeapSize);
	}
}
