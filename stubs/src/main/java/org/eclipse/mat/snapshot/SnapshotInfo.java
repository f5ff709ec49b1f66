// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.snapshot;

import java.util.Date;
import java.util.function.Function;

public class SnapshotInfo {
	/**
	 * The path is read only by toString here; MAT's SnapshotInfo also returns it from getPath.
	 */
	private final String path;
	private final String jvmInfo;
	private final int identifierSize;
	private final Date creationDate;
	private final int numberOfObjects;
	private final int numberOfGCRoots;
	private final int numberOfClasses;
	private final int numberOfClassLoaders;
	private final long usedHeapSize;
	private final Function<String, Object> properties;

	public SnapshotInfo(String path, String jvmInfo, int identifierSize, Date creationDate, int numberOfObjects,
			int numberOfGCRoots, int numberOfClasses, int numberOfClassLoaders, long usedHeapSize,
			Function<String, Object> properties) {
		this.path = path;
		this.jvmInfo = jvmInfo;
		this.identifierSize = identifierSize;
		this.creationDate = creationDate;
		this.numberOfObjects = numberOfObjects;
		this.numberOfGCRoots = numberOfGCRoots;
		this.numberOfClasses = numberOfClasses;
		this.numberOfClassLoaders = numberOfClassLoaders;
		this.usedHeapSize = usedHeapSize;
		this.properties = properties;
	}

	public String getJvmInfo() {
		return jvmInfo;
	}

	public int getIdentifierSize() {
		return identifierSize;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public int getNumberOfObjects() {
		return numberOfObjects;
	}

	public int getNumberOfGCRoots() {
		return numberOfGCRoots;
	}

	public int getNumberOfClasses() {
		return numberOfClasses;
	}

	public int getNumberOfClassLoaders() {
		return numberOfClassLoaders;
	}

	public long getUsedHeapSize() {
		return usedHeapSize;
	}

	/** The one property kept is the histogram of unreachable objects, named by its class name. */
	public Object getProperty(String name) {
		return properties.apply(name);
	}

	@Override
	public String toString() {
		return "Path: " + path + "\nJVM: " + jvmInfo + "\nIdentifier size: " + identifierSize + "\nCreation date: "
				+ creationDate + "\nObjects: " + numberOfObjects + "\nGC roots: " + numberOfGCRoots + "\nClasses: "
				+ numberOfClasses + "\nClass loaders: " + numberOfClassLoaders + "\nUsed heap: " + usedHeapSize;
	}
}
