package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.util.BytesFormatterHack;

import java.text.DecimalFormat;

/**
 * Sizes for the reports. Format, toStringInputInBytes, preferedFormatInputInBytes and
 * preferedFormat(float) come from BytesFormatterHack. Here sizes without "InBytes" in the method
 * name are in KB, as JVMHeapStats holds them.
 */
public class BytesFormatter extends BytesFormatterHack {

	/**
	 * A size in KB in its preferred unit, as in 1536 giving "1.5mb". Zero gives "n/a".
	 */
	public static String toString(long sizeInKB) {
		if (sizeInKB == 0) {
			return NOT_AVAILABLE;
		}
		return toStringInputInBytes(sizeInKB * 1024, preferedFormat((float) sizeInKB));
	}

	/**
	 * A size in KB in the given unit without the unit, as in 1536 with mb giving "1.5".
	 */
	public static String toStringNoSuffix(Long sizeInKB, Format format) {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		return df.format(convertTo(sizeInKB.longValue(), format));
	}

	/**
	 * A size in KB in the given unit.
	 */
	public static float convertTo(long sizeInKB, Format format) {
		return convertTo(sizeInKB * 1024f, Format.b, format);
	}

	/**
	 * Rounds to two decimals.
	 */
	public static float convertTo(float value) {
		return Math.round(value * 100) / 100f;
	}

	/**
	 * Converts a value held in currentFormat to preferredFormat, as in 2048 kb to 2 mb. If either
	 * format is null, the value comes back unconverted.
	 */
	public static float convertTo(float value, Format currentFormat, Format preferredFormat) {
		if (currentFormat == null || preferredFormat == null) {
			return value;
		}
		return (float) (value * Math.pow(1024, currentFormat.ordinal() - preferredFormat.ordinal()));
	}

	/**
	 * convertTo rounded to two decimals.
	 */
	public static float convertToFormatted(float value, Format currentFormat, Format preferredFormat) {
		return convertTo(convertTo(value, currentFormat, preferredFormat));
	}

	/**
	 * The unit that suits the largest size in the heap stats.
	 */
	public static Format preferedFormat(JVMHeapStats heapStats) {
		long max = Math.max(heapStats.getOverallSize(), heapStats.getPeakOverallSize());
		for (Long size : new Long[] { heapStats.getYoungGenSize(), heapStats.getOldGenSize(),
				heapStats.getPermGenSize(), heapStats.getMetaSpaceSize() }) {
			max = Math.max(max, size);
		}
		return preferedFormat((float) max);
	}
}
