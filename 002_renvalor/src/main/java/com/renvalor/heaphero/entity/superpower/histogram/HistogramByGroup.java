/*
 * Holds the class histogram in up to four groupings of HistogramData rows; a reader finds the
 * grouping that was filled by testing which getter returns non-null.
 */
package com.renvalor.heaphero.entity.superpower.histogram;

import com.elnoza.model.histogram.HistogramData;

import java.util.List;

/**
 * The class histogram in one grouping; only the list of that grouping is set.
 */
public class HistogramByGroup {
	/**
	 * Each setter keeps the list it is given rather than a copy, so later changes to that list
	 * show here.
	 */
	private List<HistogramData> groupByClass;
	private List<HistogramData> groupByClassloader;
	private List<HistogramData> groupBySuperClass;
	private List<HistogramData> groupByPackage;

	public List<HistogramData> getGroupByClass() {
		return groupByClass;
	}

	public void setGroupByClass(List<HistogramData> groupByClass) {
		this.groupByClass = groupByClass;
	}

	public List<HistogramData> getGroupByClassloader() {
		return groupByClassloader;
	}

	public void setGroupByClassloader(List<HistogramData> groupByClassloader) {
		this.groupByClassloader = groupByClassloader;
	}

	public List<HistogramData> getGroupBySuperClass() {
		return groupBySuperClass;
	}

	public void setGroupBySuperClass(List<HistogramData> groupBySuperClass) {
		this.groupBySuperClass = groupBySuperClass;
	}

	public List<HistogramData> getGroupByPackage() {
		return groupByPackage;
	}

	/**
	 * Setting one grouping does not clear the others; setting two leaves both set.
	 */
	public void setGroupByPackage(List<HistogramData> groupByPackage) {
		this.groupByPackage = groupByPackage;
	}
}
