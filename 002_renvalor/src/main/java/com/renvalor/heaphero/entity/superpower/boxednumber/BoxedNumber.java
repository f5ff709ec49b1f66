/*
 * Holds one boxed-number analysis result as plain fields with getters and setters and no logic.
 * Summary figures are kept as preformatted strings, while counts and list totals are ints, and two
 * boolean flags sit beside the lists they describe. Each setter stores its value on its own, so
 * nothing here keeps a flag, a total or a list consistent with the others.
 */
package com.renvalor.heaphero.entity.superpower.boxednumber;

import com.renvalor.heaphero.entity.ReferenceChain;

import java.util.List;

public class BoxedNumber {
	private boolean isDetected;
	/**
	 * Stored as text rather than a number, so any arithmetic or sorting on it needs parsing by the
	 * caller.
	 */
	private String totalCount;
	private String wastedMemorySize;
	private String wastedMemoryPercentage;
	private int objects;
	
	private boolean hasTopHistogram;
	/**
	 * This value is not derived from the size of topBoxedNumberHistogram, so a caller that sets
	 * one must set the other itself.
	 */
	private int totalTopBoxedNumbers;
	private List<TopBoxedNumberHistogram> topBoxedNumberHistogram;
	
	private boolean hasReferencesHistogram;
	private int totalWhoIsHoldingReferences;
	private List<ReferenceChain> whoIsHolding;	
	
	private String howToFix;
	
	public boolean isDetected() {
		return isDetected;
	}
	public void setDetected(boolean isDetected) {
		this.isDetected = isDetected;
	}
	public String getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(String totalCount) {
		this.totalCount = totalCount;
	}
	public String getWastedMemorySize() {
		return wastedMemorySize;
	}
	public void setWastedMemorySize(String wastedMemorySize) {
		this.wastedMemorySize = wastedMemorySize;
	}
	public String getWastedMemoryPercentage() {
		return wastedMemoryPercentage;
	}
	public void setWastedMemoryPercentage(String wastedMemoryPercentage) {
		this.wastedMemoryPercentage = wastedMemoryPercentage;
	}
	public boolean isHasTopHistogram() {
		return hasTopHistogram;
	}
	public void setHasTopHistogram(boolean hasTopHistogram) {
		this.hasTopHistogram = hasTopHistogram;
	}
	/**
	 * Returns the stored list itself rather than a copy, so changes made through it alter this
	 * object's state.
	 */
	public List<TopBoxedNumberHistogram> getTopBoxedNumberHistogram() {
		return topBoxedNumberHistogram;
	}
	public void setTopBoxedNumberHistogram(List<TopBoxedNumberHistogram> topBoxedNumberHistogram) {
		this.topBoxedNumberHistogram = topBoxedNumberHistogram;
	}
	public boolean isHasReferencesHistogram() {
		return hasReferencesHistogram;
	}
	public void setHasReferencesHistogram(boolean hasReferencesHistogram) {
		this.hasReferencesHistogram = hasReferencesHistogram;
	}
	public List<ReferenceChain> getWhoIsHolding() {
		return whoIsHolding;
	}
	public void setWhoIsHolding(List<ReferenceChain> whoIsHolding) {
		this.whoIsHolding = whoIsHolding;
	}
	public int getTotalTopBoxedNumbers() {
		return totalTopBoxedNumbers;
	}
	public void setTotalTopBoxedNumbers(int totalTopBoxedNumbers) {
		this.totalTopBoxedNumbers = totalTopBoxedNumbers;
	}
	public int getTotalWhoIsHoldingReferences() {
		return totalWhoIsHoldingReferences;
	}
	public void setTotalWhoIsHoldingReferences(int totalWhoIsHoldingReferences) {
		this.totalWhoIsHoldingReferences = totalWhoIsHoldingReferences;
	}
	public int getObjects() {
		return objects;
	}
	public void setObjects(int objects) {
		this.objects = objects;
	}
	public String getHowToFix() {
		return howToFix;
	}
	public void setHowToFix(String howToFix) {
		this.howToFix = howToFix;
	}
}
