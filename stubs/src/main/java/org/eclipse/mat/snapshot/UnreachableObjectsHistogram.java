// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.snapshot;

import java.util.List;

import org.eclipse.mat.query.Bytes;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.results.SimpleTable;

/** Objects that no GC root reaches, by class: label, objects (Integer), shallow heap (Bytes). */
public class UnreachableObjectsHistogram extends SimpleTable {
	public UnreachableObjectsHistogram(List<ClassHistogramRecord> records) {
		super(new String[] { "Class Name", "Objects", "Shallow Heap" }, records, (row, column) -> {
			ClassHistogramRecord r = (ClassHistogramRecord) row;
			return column == 0 ? r.getLabel() : column == 1 ? (Object) (int) r.getNumberOfObjects() : new Bytes(r.getUsedHeapSize());
		}, row -> {
			int id = ((ClassHistogramRecord) row).getClassId();
			return (IContextObject) () -> id;
		});
	}

	public List<?> getRecords() {
		return getElements();
	}
}
