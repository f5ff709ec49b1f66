/*
 * A plain holder for one application's limits, keyed by orgId and appName. It stores the GC pause
 * time, GC throughput, CPU, memory and disk limits as text, plus a genericError flag, and is
 * filled either by the full constructor or by the setters.
 */
package com.renvalor.entity;

public class YCThreshold {
	private int orgId;
	private String appName;
	/**
	 * The limits are kept as String and never converted here, unlike the float fields of
	 * ThresholdValues, so any numeric parsing or range check falls to the caller.
	 */
	private String gcPauseTimeLimit;
	private String gcThroughputLimit;
	private String cpuPercentageLimit;
	private String memoryPercentageLimit;
	private String diskPercentageLimit;	
	private boolean genericError;
	
	/**
	 * Leaves every String null, orgId 0 and genericError false until the setters are called.
	 */
	public YCThreshold() {
		
	}
	
	/**
	 * Stores all eight arguments exactly as given, with no parsing or validation, so null, empty
	 * or non-numeric limit strings are accepted.
	 */
	public YCThreshold(int orgId,String appName, String gcPauseTimeLimit, String gcThroughputLimit,
			String cpuPercentageLimit, String memoryPercentageLimit, String diskPercentageLimit, boolean genericError) {
		super();
		this.orgId = orgId;
		this.appName = appName;
		this.gcPauseTimeLimit = gcPauseTimeLimit;
		this.gcThroughputLimit = gcThroughputLimit;
		this.cpuPercentageLimit = cpuPercentageLimit;
		this.memoryPercentageLimit = memoryPercentageLimit;
		this.diskPercentageLimit = diskPercentageLimit;
		this.genericError = genericError;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getGcPauseTimeLimit() {
		return gcPauseTimeLimit;
	}

	public void setGcPauseTimeLimit(String gcPauseTimeLimit) {
		this.gcPauseTimeLimit = gcPauseTimeLimit;
	}

	public String getGcThroughputLimit() {
		return gcThroughputLimit;
	}

	public void setGcThroughputLimit(String gcThroughputLimit) {
		this.gcThroughputLimit = gcThroughputLimit;
	}

	public String getCpuPercentageLimit() {
		return cpuPercentageLimit;
	}

	public void setCpuPercentageLimit(String cpuPercentageLimit) {
		this.cpuPercentageLimit = cpuPercentageLimit;
	}

	public String getMemoryPercentageLimit() {
		return memoryPercentageLimit;
	}

	public void setMemoryPercentageLimit(String memoryPercentageLimit) {
		this.memoryPercentageLimit = memoryPercentageLimit;
	}

	public String getDiskPercentageLimit() {
		return diskPercentageLimit;
	}

	public void setDiskPercentageLimit(String diskPercentageLimit) {
		this.diskPercentageLimit = diskPercentageLimit;
	}

	public boolean isGenericError() {
		return genericError;
	}

	public void setGenericError(boolean genericError) {
		this.genericError = genericError;
	}
	
	

}
