/*
 * Holds the total, used, free and buff/cache figures of one memory or swap line of top, fixed at
 * construction and read through getters.
 */
package com.renvalor.ycrash.entity.top;

/**
 * A memory or swap line of top, in bytes.
 */
public class TotalUsedFree {

	private double total;
	private double used;
	private double free;
	/**
	 * Kept apart from used and free.
	 */
	private double buffCache;

	public TotalUsedFree(double total, double used, double free, double buffCache) {
		this.total = total;
		this.used = used;
		this.free = free;
		this.buffCache = buffCache;
	}

	public double getTotal() {
		return total;
	}

	public double getUsed() {
		return used;
	}

	public double getFree() {
		return free;
	}

	public double getBuffCache() {
		return buffCache;
	}
}
