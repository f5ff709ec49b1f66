// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.query;

public final class Bytes implements Comparable<Bytes> {
	private final long value;

	public Bytes(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	public int compareTo(Bytes other) {
		return Long.compare(value, other.value);
	}

	@Override
	public String toString() {
		return String.format("%,d", value);
	}
}
