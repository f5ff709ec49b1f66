// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.util;

public class VoidProgressListener implements IProgressListener {
	public void beginTask(String name, int totalWork) {
	}

	public void subTask(String name) {
	}

	public void worked(int work) {
	}

	public void done() {
	}
}
