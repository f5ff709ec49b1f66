/*
 * Holds one set of heap figures already converted to a single unit. Each figure is stored twice,
 * once as display text and once as a float, with the unit kept apart so the text carries no
 * suffix. Every field is final and set only by the constructor.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.reporter.BytesFormatter;

/**
 * JVMHeapStats in one shared unit: the figures as text without the unit, the unit, and the same
 * figures as numbers. Each group runs peak then current for young, old, perm, metaspace and
 * overall.
 */
public class FormattedJVMHeapStats {

	private final String peakYoungGenSize, youngGenSize, peakOldGenSize, oldGenSize, peakPermGenSize,
			permGenSize, peakMetaSpaceSize, metaSpaceSize, peakOverallSize, overallSize;
	/**
	 * The unit that all twenty figures are in.
	 */
	private final BytesFormatter.Format format;
	private final float peakYoungGenSizeValue, youngGenSizeValue, peakOldGenSizeValue, oldGenSizeValue,
			peakPermGenSizeValue, permGenSizeValue, peakMetaSpaceSizeValue, metaSpaceSizeValue,
			peakOverallSizeValue, overallSizeValue;

	/**
	 * Twenty-one positional arguments, where the ten strings share one type and the ten floats
	 * share another, so a swapped pair compiles unnoticed; keep the call's order in step with the
	 * fields.
	 */
	public FormattedJVMHeapStats(String peakYoungGenSize, String youngGenSize, String peakOldGenSize,
			String oldGenSize, String peakPermGenSize, String permGenSize, String peakMetaSpaceSize,
			String metaSpaceSize, String peakOverallSize, String overallSize, BytesFormatter.Format format,
			float peakYoungGenSizeValue, float youngGenSizeValue, float peakOldGenSizeValue,
			float oldGenSizeValue, float peakPermGenSizeValue, float permGenSizeValue,
			float peakMetaSpaceSizeValue, float metaSpaceSizeValue, float peakOverallSizeValue,
			float overallSizeValue) {
		// Each assignment copies its argument straight across, with no conversion or check here.
		this.peakYoungGenSize = peakYoungGenSize;
		this.youngGenSize = youngGenSize;
		this.peakOldGenSize = peakOldGenSize;
		this.oldGenSize = oldGenSize;
		this.peakPermGenSize = peakPermGenSize;
		this.permGenSize = permGenSize;
		this.peakMetaSpaceSize = peakMetaSpaceSize;
		this.metaSpaceSize = metaSpaceSize;
		this.peakOverallSize = peakOverallSize;
		this.overallSize = overallSize;
		this.format = format;
		this.peakYoungGenSizeValue = peakYoungGenSizeValue;
		this.youngGenSizeValue = youngGenSizeValue;
		this.peakOldGenSizeValue = peakOldGenSizeValue;
		this.oldGenSizeValue = oldGenSizeValue;
		this.peakPermGenSizeValue = peakPermGenSizeValue;
		this.permGenSizeValue = permGenSizeValue;
		this.peakMetaSpaceSizeValue = peakMetaSpaceSizeValue;
		this.metaSpaceSizeValue = metaSpaceSizeValue;
		this.peakOverallSizeValue = peakOverallSizeValue;
		this.overallSizeValue = overallSizeValue;
	}
}
