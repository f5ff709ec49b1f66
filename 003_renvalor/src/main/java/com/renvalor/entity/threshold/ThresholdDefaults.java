/*
 * Fallback limits passed to the Threshold constants and returned whenever a setting or field is
 * missing.
 */
package com.renvalor.entity.threshold;

/**
 * All the default threshold values.
 */
public class ThresholdDefaults {
	
	protected static final float PAUSE_TIME_LIMIT = 5f;
	protected static final float GC_THROUGHPUT_PERCENTAGE = 90f;
	protected static final float DISK_PERCENTAGE = 80f;
	protected static final float MEMORY_PERCENTAGE = 80f;	
	protected static final float CPU_PERCENTAGE = 80f;
	/**
	 * Threshold.THREAD_CONSISTENT_CPU_PERCENTAGE always returns this value and ignores stored
	 * settings.
	 */
	public static final float THREAD_CONSISTENT_CPU_PERCENTAGE = 20f;
}
