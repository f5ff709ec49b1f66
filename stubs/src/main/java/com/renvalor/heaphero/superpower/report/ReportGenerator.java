// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.report;

import com.renvalor.heaphero.superpower.stats.BadContainerStats;
import com.renvalor.heaphero.superpower.stats.DupObject;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;

import java.util.List;

/** Turns the statistics of one heap into report text and lists. */
public class ReportGenerator {
	/** The heap share above which live objects leave too little room under -Xmx. */
	private static final double FULL_PERCENT = 70;
	public final HeapStats hs;
	public final NumFormatter f;
	public FormattedOutputBuffer b = new FormattedOutputBuffer();
	/** Findings smaller than this (flags.minReportedPercent of the heap) are not listed. */
	public final long minReportedSize;
	/** At most this many object clusters are listed for each class of problem objects. */
	public final int memNums = 10;

	public ReportGenerator(HeapStats hs, Flags flags) {
		this.hs = hs;
		this.f = new NumFormatter(hs.totalObjSize());
		this.minReportedSize = (long) (hs.totalObjSize() * flags.minReportedPercent / 100);
	}

	/** Adds to out the entries of in (largest first) whose overhead reaches minReportedSize. */
	public <T extends DupObject> void filterTopDupObjects(List<T> in, List<T> out) {
		for (T dup : in) {
			if (dup.ovhd >= minReportedSize) {
				out.add(dup);
			}
		}
	}

	/** The share of the record's class checked that is of the record's kind, e.g. "40%". */
	public String getPercent(BadContainerStats.BadContainerRec rec) {
		return NumFormatter.percent(rec.nChecked > 0 ? rec.nBad * 100.0 / rec.nChecked : 0);
	}

	/**
	 * Compares the live objects with the -Xmx the dump records: above FULL_PERCENT of it, -Xmx is too
	 * small for the working set.
	 */
	public void printHeapConfigStats() {
		long live = hs.totalObjSize();
		if (hs.maxHeapSize <= 0) {
			b.println("The heap dump does not record the maximum heap size (-Xmx). Live objects take " + f.sizeText(live)
					+ ".");
		} else if (live * 100.0 / hs.maxHeapSize > FULL_PERCENT) {
			b.println("Maximum heap size (-Xmx) of " + f.sizeText(hs.maxHeapSize) + " is too small for your working set: live objects take "
					+ f.sizeText(live) + " (" + NumFormatter.percent(live * 100.0 / hs.maxHeapSize) + " of it). Consider raising -Xmx.");
		} else {
			b.println("Maximum heap size (-Xmx) is configured properly for your working set.");
		}
	}
}
