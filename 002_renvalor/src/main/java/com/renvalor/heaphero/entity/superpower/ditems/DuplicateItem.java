/*
 * Carries one duplicate-detection result as plain fields with getters and setters and no behavior.
 * Totals, the unique count and the wasted-memory figures arrive as already formatted strings. List
 * totals are ints kept beside three lists: who holds the references, duplicates grouped by type,
 * and the top duplicates. Two boolean flags accompany the reference and top-duplicate lists. Every
 * setter writes only its own field, so the caller must keep flags, totals and lists in agreement.
 */
package com.renvalor.heaphero.entity.superpower.ditems;

import com.renvalor.heaphero.entity.ReferenceChain;

import java.util.List;

public class DuplicateItem {
	private boolean isDetected;
	private String totalCount;
	/**
	 * Kept as a string like totalCount, so any comparison between the two needs parsing first.
	 */
	private String uniqueCount;
	private String wastedMemorySize;	
	private String wastedMemoryPercentage;
	private boolean hasReferencesHistogram;
	/**
	 * Set independently of duplicateTypeHistogram; nothing here ties it to that list's size.
	 */
	private int totalDuplicateTypes;
	private List<ReferenceChain> whoIsHolding;
	/**
	 * Its accessors spell it getTotalWhoisHoldingReferences with a lowercase "is", unlike the
	 * matching member of BoxedNumber, so code handling both classes must use each spelling as
	 * written.
	 */
	private int totalWhoisHoldingReferences;
	private List<DuplicateTypeHistogram> duplicateTypeHistogram;
	private boolean hasTopDuplicateHistogram;
	private int totalTopDuplicateHistograms;
	private List<TopDuplicateHistogram> topDuplicateHistogram;
	private String howToFix;
	
	public boolean isDetected() {
		return isDetected;
	}
	public void setDetected(boolean isDetected) {
		this.isDetected = isDetected;
	}
	public String getUniqueCount() {
		return uniqueCount;
	}
	public void setUniqueCount(String uniqueCount) {
		this.uniqueCount = uniqueCount;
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
	/**
	 * Returns the stored list rather than a copy, so edits made through it change this item.
	 */
	public List<DuplicateTypeHistogram> getDuplicateTypeHistogram() {
		return duplicateTypeHistogram;
	}
	public void setDuplicateTypeHistogram(List<DuplicateTypeHistogram> duplicateTypeHistogram) {
		this.duplicateTypeHistogram = duplicateTypeHistogram;
	}
	public List<TopDuplicateHistogram> getTopDuplicateHistogram() {
		return topDuplicateHistogram;
	}
	public void setTopDuplicateHistogram(List<TopDuplicateHistogram> topDuplicateHistogram) {
		this.topDuplicateHistogram = topDuplicateHistogram;
	}
	public boolean isHasTopDuplicateHistogram() {
		return hasTopDuplicateHistogram;
	}
	public void setHasTopDuplicateHistogram(boolean hasTopDuplicateHistogram) {
		this.hasTopDuplicateHistogram = hasTopDuplicateHistogram;
	}
	public int getTotalDuplicateTypes() {
		return totalDuplicateTypes;
	}
	public void setTotalDuplicateTypes(int totalDuplicateTypes) {
		this.totalDuplicateTypes = totalDuplicateTypes;
	}
	public int getTotalWhoisHoldingReferences() {
		return totalWhoisHoldingReferences;
	}
	public void setTotalWhoisHoldingReferences(int totalWhoisHoldingReferences) {
		this.totalWhoisHoldingReferences = totalWhoisHoldingReferences;
	}
	public int getTotalTopDuplicateHistograms() {
		return totalTopDuplicateHistograms;
	}
	public void setTotalTopDuplicateHistograms(int totalTopDuplicateHistograms) {
		this.totalTopDuplicateHistograms = totalTopDuplicateHistograms;
	}	
	public String getHowToFix() {
		return howToFix;
	}
	public void setHowToFix(String howToFix) {
		this.howToFix = howToFix;
	}
}
