// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.query;

public class Column {
	public enum SortDirection {
		ASC, DESC
	}

	private final String label;

	public Column(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
