/*
 * Holds the five float limits for one scope. Each limit starts at Float.MIN_VALUE, which
 * Threshold.getThresholdValues reads as unset and replaces with the matching ThresholdDefaults
 * value. The deviceGenericError flag rides along but is left out of equality, hashing and the
 * string form.
 */
package com.renvalor.entity.threshold;

public class ThresholdValues {
	
	/**
	 * Float.MIN_VALUE is the smallest positive float, about 1.4e-45, and not the most negative
	 * one. Storing exactly that value makes a limit read as unset. Zero counts as a real limit, so
	 * a cpuPercentage of 0 is returned as 0 instead of the default 80.
	 */
	private float gcMaxPauseTime = Float.MIN_VALUE;
	private float gcThroughputPercentage = Float.MIN_VALUE;
	private float diskPercentage = Float.MIN_VALUE;
	private float memoryPercentage = Float.MIN_VALUE;
	private float cpuPercentage = Float.MIN_VALUE;
	/**
	 * Defaults to false. Threshold never reads this flag.
	 */
	private boolean deviceGenericError;

	public float getGcMaxPauseTime() {
		return gcMaxPauseTime;
	}
	public void setGcMaxPauseTime(float maxPauseTime) {
		this.gcMaxPauseTime = maxPauseTime;
	}
	public float getGcThroughputPercentage() {
		return gcThroughputPercentage;
	}
	public void setGcThroughputPercentage(float throughputPercentage) {
		this.gcThroughputPercentage = throughputPercentage;
	}
	public float getDiskPercentage() {
		return diskPercentage;
	}
	public void setDiskPercentage(float diskPercentage) {
		this.diskPercentage = diskPercentage;
	}
	public float getCpuPercentage() {
		return cpuPercentage;
	}
	public void setCpuPercentage(float cpuPercentage) {
		this.cpuPercentage = cpuPercentage;
	}
	public float getMemoryPercentage() {
		return memoryPercentage;
	}
	public void setMemoryPercentage(float memoryPercentage) {
		this.memoryPercentage = memoryPercentage;
	}
	public boolean isDeviceGenericError() {
		return deviceGenericError;
	}
	public void setDeviceGenericError(boolean deviceGenericError) {
		this.deviceGenericError = deviceGenericError;
	}

	
	/**
	 * Mixes the five limits with multiplier 31 using their bit patterns. Because
	 * deviceGenericError is excluded, two objects that differ only in that flag hash and compare
	 * equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(cpuPercentage);
		result = prime * result + Float.floatToIntBits(diskPercentage);
		result = prime * result + Float.floatToIntBits(gcMaxPauseTime);
		result = prime * result + Float.floatToIntBits(gcThroughputPercentage);
		result = prime * result + Float.floatToIntBits(memoryPercentage);
		return result;
	}
	/**
	 * Comparing floatToIntBits instead of using == makes NaN equal to NaN and tells 0.0 from -0.0,
	 * which keeps equals consistent with hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ThresholdValues other = (ThresholdValues) obj;
		if (Float.floatToIntBits(cpuPercentage) != Float.floatToIntBits(other.cpuPercentage))
			return false;
		if (Float.floatToIntBits(diskPercentage) != Float.floatToIntBits(other.diskPercentage))
			return false;
		if (Float.floatToIntBits(gcMaxPauseTime) != Float.floatToIntBits(other.gcMaxPauseTime))
			return false;
		if (Float.floatToIntBits(gcThroughputPercentage) != Float.floatToIntBits(other.gcThroughputPercentage))
			return false;
		if (Float.floatToIntBits(memoryPercentage) != Float.floatToIntBits(other.memoryPercentage))
			return false;
		return true;
	}
	/**
	 * Labels the output "Threshold" and omits deviceGenericError. Unset limits print as 1.4E-45.
	 */
	@Override
	public String toString() {
		return "Threshold [gcMaxPauseTime=" + gcMaxPauseTime + ", gcThroughputPercentage=" + gcThroughputPercentage
				+ ", diskPercentage=" + diskPercentage + ", memoryPercentage=" + memoryPercentage + ", cpuPercentage="
				+ cpuPercentage + "]";
	}
	


}
