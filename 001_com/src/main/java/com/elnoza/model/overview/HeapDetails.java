/*
 * Has no setters, so the constructors are the only place fields get their values; getters read
 * them back. The ten-argument constructor assigns every field, and the nine-argument one delegates
 * to it.
 */
package com.elnoza.model.overview;

/**
 * Overview of a heap dump: JVM, identifier size, creation time (ms), counts and used heap (bytes).
 */
public class HeapDetails {
	private String jvmInfo;
	private int identifierSize;
	private long creationDate;
	private int numberOfObjects;
	/**
	 * The counts are int, while usedHeapSize and creationDate are long.
	 */
	private int numberOfGCRoots;
	private int numberOfClasses;
	private int numberOfClassLoaders;
	private long usedHeapSize;
	private boolean compressedOops;
	/**
	 * Null when the nine-argument or the empty constructor built the object.
	 */
	private String fileName;

	/**
	 * Every field keeps its default: null strings, zero numbers and a false compressedOops.
	 */
	public HeapDetails() {
	}

	/**
	 * The same as the full constructor with a null file name, so getFileName returns null.
	 */
	public HeapDetails(String jvmInfo, int identifierSize, long creationDate, int numberOfObjects, int numberOfGCRoots,
			int numberOfClasses, int numberOfClassLoaders, long usedHeapSize, boolean compressedOops) {
		this(jvmInfo, identifierSize, creationDate, numberOfObjects, numberOfGCRoots, numberOfClasses,
				numberOfClassLoaders, usedHeapSize, compressedOops, null);
	}

	public HeapDetails(String jvmInfo, int identifierSize, long creationDate, int numberOfObjects, int numberOfGCRoots,
			int numberOfClasses, int numberOfClassLoaders, long usedHeapSize, boolean compressedOops, String fileName) {
		this.jvmInfo = jvmInfo;
		this.identifierSize = identifierSize;
		this.creationDate = creationDate;
		this.numberOfObjects = numberOfObjects;
		this.numberOfGCRoots = numberOfGCRoots;
		this.numberOfClasses = numberOfClasses;
		this.numberOfClassLoaders = numberOfClassLoaders;
		this.usedHeapSize = usedHeapSize;
		this.compressedOops = compressedOops;
		this.fileName = fileName;
	}

	public String getJvmInfo() {
		return jvmInfo;
	}

	public int getIdentifierSize() {
		return identifierSize;
	}

	public long getCreationDate() {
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

	public boolean isCompressedOops() {
		return compressedOops;
	}

	public String getFileName() {
		return fileName;
	}
}
