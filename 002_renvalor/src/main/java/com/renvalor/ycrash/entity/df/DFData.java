/*
 * Holds one df row: the size columns kept as printed text, the use percent as a float, the total
 * size in bytes, and a lazily created list of report item numbers.
 */
package com.renvalor.ycrash.entity.df;

import java.util.ArrayList;
import java.util.List;

/**
 * One file system of df output.
 */
public class DFData {

	private String fileSystem;
	private String size;
	private String usedSize;
	private String available;
	private float used;
	private String mountedOn;
	private long rawTotal;
	/**
	 * Stays null until addRCAReportItem first runs, so getRCAReportItems returns null for a row
	 * that raised no report item.
	 */
	private List<Integer> rcaReportItems;

	public DFData(String fileSystem, String size, String usedSize, String available, float used, String mountedOn, long rawTotal) {
		this.fileSystem = fileSystem;
		this.size = size;
		this.usedSize = usedSize;
		this.available = available;
		this.used = used;
		this.mountedOn = mountedOn;
		this.rawTotal = rawTotal;
	}

	public String getFileSystem() {
		return fileSystem;
	}

	/**
	 * @return the size as df printed it, as in "99G".
	 */
	public String getSize() {
		return size;
	}

	public String getUsedSize() {
		return usedSize;
	}

	public String getAvailable() {
		return available;
	}

	/**
	 * @return the Use% column (percent).
	 */
	public float getUsed() {
		return used;
	}

	public String getMountedOn() {
		return mountedOn;
	}

	/**
	 * @return the size in bytes.
	 */
	public long getRawTotal() {
		return rawTotal;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Integer> getRCAReportItems() {
		return rcaReportItems;
	}

	public void addRCAReportItem(int counter) {
		if (rcaReportItems == null) {
			rcaReportItems = new ArrayList<Integer>();
		}
		// Duplicates are kept; adding 3 twice leaves [3, 3].
		rcaReportItems.add(counter);
	}
}
