package com.renvalor.ycrash.entity.heap;

import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.superpower.SuperPowerResponse;

/**
 * The heap dump analysis of an incident, as stored: the API answer, or the performance sections
 * when only those were stored.
 */
public class YCrashHeapResult {
	private HeapHeroJSONResponse heapResponse;
	private SuperPowerResponse superPowerResponse;

	public YCrashHeapResult(HeapHeroJSONResponse heapResponse) {
		this.heapResponse = heapResponse;
	}

	public YCrashHeapResult(SuperPowerResponse superPowerResponse) {
		this.superPowerResponse = superPowerResponse;
	}

	public HeapHeroJSONResponse getHeapResponse() {
		return heapResponse;
	}

	public SuperPowerResponse getSuperPowerResponse() {
		return superPowerResponse;
	}
}
