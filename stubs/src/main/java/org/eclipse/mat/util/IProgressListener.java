// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.util;

public interface IProgressListener {
	void beginTask(String name, int totalWork);

	void subTask(String name);

	void worked(int work);

	void done();
}
