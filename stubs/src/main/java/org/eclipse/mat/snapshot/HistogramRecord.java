// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.snapshot;

public class HistogramRecord {
	private final String label;
	long numberOfObjects;
	long usedHeapSize;

	public HistogramRecord(String label, long numberOfObjects, long usedHeapSize) {
		this.label = label;
		this.numberOfObjects = numberOfObjects;
		this.usedHeapSize = usedHeapSize;
	}

	public String getLabel() {
		return label;
	}

	public long getNumberOfObjects() {
		return numberOfObjects;
	}

	public long getUsedHeapSize() {
		return usedHeapSize;
	}

	void add(HistogramRecord other) {
		numberOfObjects += other.numberOfObjects;
		usedHeapSize += other.usedHeapSize;
	}
}
