package com.renvalor.entity.threshold;

import com.renvalor.util.ThresholdLoader;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each constant carries its fallback from ThresholdDefaults, used whenever no configured value
 * applies.
 */
public enum Threshold {
	
	CPU_PERCENTAGE (ThresholdDefaults.CPU_PERCENTAGE)
	,MEMORY_PERCENTAGE(ThresholdDefaults.MEMORY_PERCENTAGE)
	,DISK_PERCENTAGE(ThresholdDefaults.DISK_PERCENTAGE)
	,THREAD_CONSISTENT_CPU_PERCENTAGE(ThresholdDefaults.THREAD_CONSISTENT_CPU_PERCENTAGE)
	, GC_MAX_PAUSE_TIME(ThresholdDefaults.PAUSE_TIME_LIMIT)
	, GC_THROUGHPUT_PERCENTAGE(ThresholdDefaults.GC_THROUGHPUT_PERCENTAGE);
	
	private static final Logger s_logger = LogManager.getLogger(Threshold.class);
	private float defaultValue;
	
	private Threshold(float defaultValue) {
		this.defaultValue = defaultValue;
	}
	

	/**
	 * @param request
	 * @return Global threshold.
	 */
	public float value(HttpServletRequest request) {
		//get global setting.
		ThresholdValues globalSetting = ThresholdLoader.settings(request).getGlobalSetting();
	
		return getThresholdValues(globalSetting);
	}

	/**
	 * @param appName
	 * @param request
	 * @return threshold for given application. Returns global threshold if no app specific threshold is found.
	 */
	public float value(String appName, HttpServletRequest request) {
		
		//If no appName is passed return Global settings.
		if(appName == null)
			return value(request);
		
		ThresholdValues appSetting = ThresholdLoader.settings(request).getAppSettings(appName);
		
		// When no app entry matches, falls back to the global setting, which in turn falls back to
		// the default if it is null.
		return (appSetting != null) ?  getThresholdValues(appSetting) : value(request);
	}
	
	/**
	 * Returns the field matching this constant. A null holder, an exception from the getter, or a
	 * field still at Float.MIN_VALUE all yield the default, so callers never see the sentinel.
	 */
	private float getThresholdValues(ThresholdValues thresholdValues){
		// Float.MIN_VALUE is the smallest positive float, not the most negative. A configured 0 or
		// negative limit is therefore kept, and only this exact value means unset.
		float value = Float.MIN_VALUE;

		if(thresholdValues == null){
			return defaultValue;
		}
		
		//Get threshold for given ThresholdValues object.
		try{
			switch (this) {
			case CPU_PERCENTAGE:
				value = thresholdValues.getCpuPercentage();
				break;

			case DISK_PERCENTAGE:
				value = thresholdValues.getDiskPercentage();
				break;

			case MEMORY_PERCENTAGE:
				value = thresholdValues.getMemoryPercentage();
				break;

			case GC_MAX_PAUSE_TIME:
				value = thresholdValues.getGcMaxPauseTime();
				break;

			case GC_THROUGHPUT_PERCENTAGE:
				value = thresholdValues.getGcThroughputPercentage();
				break;

			case THREAD_CONSISTENT_CPU_PERCENTAGE: 
				return defaultValue; // Always uses the default value.

			default:
				break;
			}
		}catch(Exception e){
			s_logger.error("Failed to get ThresholdValue for: "+this);
			return defaultValue;
		}
		
		
		// Float.MIN_VALUE marks an unset value.
		return value != Float.MIN_VALUE ? value : defaultValue;
	}
	
	
	
}
