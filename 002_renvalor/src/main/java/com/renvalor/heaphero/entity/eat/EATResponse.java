package com.renvalor.heaphero.entity.eat;

import com.elnoza.model.directbytebuffer.DirectByteBuffer;
import com.elnoza.model.duplicateclass.ClassItem;
import com.elnoza.model.gcroot.GCRootData;
import com.elnoza.model.heapproblem.Problem;
import com.elnoza.model.overview.HeapDetails;
import com.elnoza.model.systemproperties.SystemProperties;
import com.elnoza.model.topconsumer.TopConsumer;
import com.elnoza.model.unreachableobjects.UnreachableObject;
import com.renvalor.heaphero.entity.superpower.dominatortree.DominatorTreeByGroup;
import com.renvalor.heaphero.entity.superpower.histogram.HistogramByGroup;

import java.util.List;

/**
 * Collects the sections of one heap analysis result, plus a problem count, message and status.
 * Every section stays null until its setter is called.
 */
public class EATResponse {

	private List<Problem> problems;

	private HeapDetails overview;

	private com.elnoza.model.leaksuspect.LeakSuspect leakSuspects;

	private TopConsumer largeObjects;

	private List<HistogramByGroup> histograms;

	private List<GCRootData> gcRoots;

	private List<DominatorTreeByGroup> dominatorTrees;

	private List<ClassItem> duplicateClasses;

	/**
	 * Fully qualified so it does not clash with java.lang.ClassLoader, which every file imports
	 * implicitly.
	 */
	private com.elnoza.model.classloaders.ClassLoader classLoaders;

	private DirectByteBuffer directByteBuffers;

	/**
	 * The field name starts with a capital letter while the accessors expose "unreachableObjects",
	 * so field-based and accessor-based serialization name it differently.
	 */
	private UnreachableObject UnreachableObjects;

	private SystemProperties systemProperties;

	/**
	 * Set separately from problems; nothing here keeps it equal to the size of that list.
	 */
	private int problemCount;

	private String message;

	/**
	 * Defaults to false until setStatus is called.
	 */
	private boolean status;

	/**
	 * @return the problems
	 */
	public List<Problem> getProblems() {
		return problems;
	}

	/**
	 * @param problems the problems to set
	 */
	public void setProblems(List<Problem> problems) {
		this.problems = problems;
	}

	/**
	 * @return the overview
	 */
	public HeapDetails getOverview() {
		return overview;
	}

	/**
	 * @param overview the overview to set
	 */
	public void setOverview(HeapDetails overview) {
		this.overview = overview;
	}

	/**
	 * @return the leakSuspects
	 */
	public com.elnoza.model.leaksuspect.LeakSuspect getLeakSuspects() {
		return leakSuspects;
	}

	/**
	 * @param leakSuspects the leakSuspects to set
	 */
	public void setLeakSuspects(com.elnoza.model.leaksuspect.LeakSuspect leakSuspects) {
		this.leakSuspects = leakSuspects;
	}

	/**
	 * @return the histograms
	 */
	public List<HistogramByGroup> getHistograms() {
		return histograms;
	}

	/**
	 * @param histograms the histograms to set
	 */
	public void setHistograms(List<HistogramByGroup> histograms) {
		this.histograms = histograms;
	}

	/**
	 * @return the largeObjects
	 */
	public TopConsumer getLargeObjects() {
		return largeObjects;
	}

	/**
	 * @param largeObjects the largeObjects to set
	 */
	public void setLargeObjects(TopConsumer largeObjects) {
		this.largeObjects = largeObjects;
	}

	/**
	 * @return the gcRoots
	 */
	public List<GCRootData> getGcRoots() {
		return gcRoots;
	}

	/**
	 * @param gcRoots the gcRoots to set
	 */
	public void setGcRoots(List<GCRootData> gcRoots) {
		this.gcRoots = gcRoots;
	}

	/**
	 * @return the dominatorTrees
	 */
	public List<DominatorTreeByGroup> getDominatorTrees() {
		return dominatorTrees;
	}

	/**
	 * @param dominatorTrees the dominatorTrees to set
	 */
	public void setDominatorTrees(List<DominatorTreeByGroup> dominatorTrees) {
		this.dominatorTrees = dominatorTrees;
	}

	/**
	 * @return the duplicateClasses
	 */
	public List<ClassItem> getDuplicateClasses() {
		return duplicateClasses;
	}

	/**
	 * @param duplicateClasses the duplicateClasses to set
	 */
	public void setDuplicateClasses(List<ClassItem> duplicateClasses) {
		this.duplicateClasses = duplicateClasses;
	}

	/**
	 * @return the classLoaders
	 */
	public com.elnoza.model.classloaders.ClassLoader getClassLoaders() {
		return classLoaders;
	}

	/**
	 * @param classLoaders the classLoaders to set
	 */
	public void setClassLoaders(com.elnoza.model.classloaders.ClassLoader classLoaders) {
		this.classLoaders = classLoaders;
	}

	/**
	 * @return the directByteBuffers
	 */
	public DirectByteBuffer getDirectByteBuffers() {
		return directByteBuffers;
	}

	/**
	 * @param directByteBuffers the directByteBuffers to set
	 */
	public void setDirectByteBuffers(DirectByteBuffer directByteBuffers) {
		this.directByteBuffers = directByteBuffers;
	}

	/**
	 * @return the unreachableObjects
	 */
	public UnreachableObject getUnreachableObjects() {
		return UnreachableObjects;
	}

	/**
	 * @param unreachableObjects the unreachableObjects to set
	 */
	public void setUnreachableObjects(UnreachableObject unreachableObjects) {
		// Needs no "this." because the parameter differs from the field only in the case of its
		// first letter.
		UnreachableObjects = unreachableObjects;
	}

	/**
	 * @return the systemProperties
	 */
	public SystemProperties getSystemProperties() {
		return systemProperties;
	}

	/**
	 * @param systemProperties the systemProperties to set
	 */
	public void setSystemProperties(SystemProperties systemProperties) {
		this.systemProperties = systemProperties;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the status
	 */
	public boolean getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(boolean status) {
		this.status = status;
	}

	/**
	 * @return the problemCount
	 */
	public int getProblemCount() {
		return problemCount;
	}

	/**
	 * @param problemCount the problemCount to set
	 */
	public void setProblemCount(int problemCount) {
		this.problemCount = problemCount;
	}

}
