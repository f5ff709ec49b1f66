package com.renvalor.ycrash.entity.top;

/**
 * The share (percent) of one CPU time field. Sorts by usage, highest first.
 */
public class CPUTypeUsage implements Comparable<CPUTypeUsage> {

	private CPUType cpuType;
	private float usage;

	public CPUTypeUsage(CPUType cpuType, float usage) {
		this.cpuType = cpuType;
		this.usage = usage;
	}

	public CPUType getCpuType() {
		return cpuType;
	}

	public float getUsage() {
		return usage;
	}

	@Override
	public int compareTo(CPUTypeUsage other) {
		return Float.compare(other.usage, usage);
	}
}
