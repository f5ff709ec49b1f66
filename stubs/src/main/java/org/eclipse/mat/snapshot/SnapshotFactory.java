// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.snapshot;

import java.io.File;
import java.util.Map;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.parser.internal.SnapshotImpl;
import org.eclipse.mat.util.IProgressListener;

public final class SnapshotFactory {
	private SnapshotFactory() {
	}

	/**
	 * Reads an HPROF file. A file that is no HPROF dump fails with a cause saying "Not a HPROF heap
	 * dump"; an HPROF version other than 1.0.1 and 1.0.2 (e.g. Android's) with "Unknown HPROF Version".
	 */
	public static ISnapshot openSnapshot(File file, Map<String, String> arguments, IProgressListener listener)
			throws SnapshotException {
		return SnapshotImpl.open(file, listener);
	}

	/** Frees what the snapshot computed; accepts null and a snapshot disposed before. */
	public static void dispose(ISnapshot snapshot) {
		if (snapshot instanceof SnapshotImpl) {
			((SnapshotImpl) snapshot).dispose();
		}
	}
}
