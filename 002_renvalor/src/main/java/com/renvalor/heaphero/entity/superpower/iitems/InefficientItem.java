/*
 * Carries one inefficiency finding as plain bean state: a detected flag, counts and wasted-memory
 * figures held as preformatted strings, a list of top histogram entries, a list of reference
 * chains that hold the objects, and fix advice. Nothing is computed here. Each boolean flag and
 * int total is set apart from the list it describes, so callers must keep them in agreement.
 */
package com.renvalor.heaphero.entity.superpower.iitems;

import com.renvalor.heaphero.entity.ReferenceChain;

import java.util.List;

public class InefficientItem {
    /**
     * Exposed through isDetected and setDetected, which under JavaBeans naming form a property
     * called detected rather than isDetected.
     */
    private boolean isDetected;
    /**
     * Counts, sizes and percentages are stored as text, so no arithmetic or ordering on them
     * happens here; callers format and parse them.
     */
    private String totalCount;
    private String inefficientCount;
    private String wastedMemorySize;
    private String wastedMemoryPercentage;
    private boolean hasTopInefficientHistogram;
    /**
     * Not derived from the histogram list; a caller that sets the list must also set this total,
     * and the class never checks that the two match.
     */
    private int totalTopInefficientHistograms;
    private List<TopInefficientHistogram> topInefficeintHistogram;
    private boolean hasReferencesHistogram;
    /**
     * Set independently of whoIsHolding in the same way; together with hasReferencesHistogram, it
     * must be kept in line by whoever fills the item.
     */
    private int totalWhoIsHoldingReferences;
    private List<ReferenceChain> whoIsHolding;
    private String howToFix;

    public boolean isDetected() {
        return isDetected;
    }

    public void setDetected(boolean detected) {
        isDetected = detected;
    }

    public String getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(String totalCount) {
        this.totalCount = totalCount;
    }

    public String getInefficientCount() {
        return inefficientCount;
    }

    public void setInefficientCount(String inefficientCount) {
        this.inefficientCount = inefficientCount;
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

    public List<TopInefficientHistogram> getTopInefficeintHistogram() {
        return topInefficeintHistogram;
    }

    public void setTopInefficeintHistogram(List<TopInefficientHistogram> topInefficeintHistogram) {
        this.topInefficeintHistogram = topInefficeintHistogram;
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

    public boolean isHasTopInefficientHistogram() {
        return hasTopInefficientHistogram;
    }

    public void setHasTopInefficientHistogram(boolean hasTopInefficientHistogram) {
        this.hasTopInefficientHistogram = hasTopInefficientHistogram;
    }

    public int getTotalTopInefficientHistograms() {
        return totalTopInefficientHistograms;
    }

    public void setTotalTopInefficientHistograms(int totalTopInefficientHistograms) {
        this.totalTopInefficientHistograms = totalTopInefficientHistograms;
    }

    public int getTotalWhoIsHoldingReferences() {
        return totalWhoIsHoldingReferences;
    }

    public void setTotalWhoIsHoldingReferences(int totalWhoIsHoldingReferences) {
        this.totalWhoIsHoldingReferences = totalWhoIsHoldingReferences;
    }

    public String getHowToFix() {
        return howToFix;
    }

    public void setHowToFix(String howToFix) {
        this.howToFix = howToFix;
    }
}
