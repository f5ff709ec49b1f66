/*
 * Holds one global ThresholdValues and a list of per-application entries. Threshold.value asks
 * getAppSettings for an application's values first, falls back to getGlobalSetting when that
 * returns null, and uses the enum default when the global setting is also null.
 */
package com.renvalor.entity.threshold;

import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Global and per application threshold settings.
 */
public class ThresholdSettings {

	private static final Logger s_logger = LogManager.getLogger(ThresholdSettings.class);

	private ThresholdValues globalSetting;
	/**
	 * Created lazily by addAppThreshold and may stay null, which getAppSettings treats like an
	 * empty list. setAppsSetting and getAppsSetting hand over the list reference itself.
	 */
	private List<AppThreshold> appsSetting;

	public void addAppThreshold(AppThreshold appSetting) {

		if (appsSetting == null) {
			appsSetting = new ArrayList<>();
		}

		appsSetting.add(appSetting);
	}

	/**
	 * Does a linear, case-insensitive scan on the app name, and the first match wins, so "Shop"
	 * finds an entry named "shop" and later duplicates are never returned. Returns null when there
	 * is no list, no match or an exception. Any exception inside the loop, such as one from an
	 * entry's getApp, is logged and ends the search early.
	 */
	public ThresholdValues getAppSettings(String appName) {
		
		try{
			if (appsSetting == null || appsSetting.size() == 0) {
				return null;
			}
			
			for (AppThreshold appThreshold : appsSetting) {
	
				if (appThreshold.getApp().equalsIgnoreCase(appName))
					return appThreshold.getThreshold();
			}
		}catch(Exception e){
			s_logger.error("Failed to get App settings for: "+appName +", Exception: "+ ExceptionUtil.getDetails(e));
			return null;
		}
		
		return null;
	}

	public ThresholdValues getGlobalSetting() {
		return globalSetting;
	}

	public void setGlobalSetting(ThresholdValues global) {
		this.globalSetting = global;
	}

	public List<AppThreshold> getAppsSetting() {
		return appsSetting;
	}

	public void setAppsSetting(List<AppThreshold> apps) {
		this.appsSetting = apps;
	}


	/**
	 * Hashes both fields, with null counting as 0, so the result agrees with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((appsSetting == null) ? 0 : appsSetting.hashCode());
		result = prime * result + ((globalSetting == null) ? 0 : globalSetting.hashCode());
		return result;
	}

	/**
	 * List equality depends on order and on the entries' own equals, so the same entries in
	 * another order compare unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ThresholdSettings other = (ThresholdSettings) obj;
		if (appsSetting == null) {
			if (other.appsSetting != null)
				return false;
		} else if (!appsSetting.equals(other.appsSetting))
			return false;
		if (globalSetting == null) {
			if (other.globalSetting != null)
				return false;
		} else if (!globalSetting.equals(other.globalSetting))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ThresholdSettings [globalSetting=" + globalSetting + ", appsSetting=" + appsSetting + "]";
	}

	

	
	
}
