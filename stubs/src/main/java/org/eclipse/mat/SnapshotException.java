// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat;

public class SnapshotException extends Exception {
	private static final long serialVersionUID = 1L;

	public SnapshotException(String message) {
		super(message);
	}

	public SnapshotException(Throwable cause) {
		super(cause);
	}
}
