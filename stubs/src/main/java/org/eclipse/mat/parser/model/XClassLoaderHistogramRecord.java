// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.parser.model;

import java.util.List;

import org.eclipse.mat.snapshot.ClassHistogramRecord;
import org.eclipse.mat.snapshot.HistogramRecord;

public class XClassLoaderHistogramRecord extends HistogramRecord {
	private final int classLoaderId;
	private final List<ClassHistogramRecord> records;

	public XClassLoaderHistogramRecord(String label, int classLoaderId, List<ClassHistogramRecord> records) {
		super(label, records.stream().mapToLong(ClassHistogramRecord::getNumberOfObjects).sum(),
				records.stream().mapToLong(ClassHistogramRecord::getUsedHeapSize).sum());
		this.classLoaderId = classLoaderId;
		this.records = records;
	}

	public int getClassLoaderId() {
		return classLoaderId;
	}

	public List<ClassHistogramRecord> getClassHistogramRecords() {
		return records;
	}
}
